/*
 * Top-level metrics payload: Gson fills counts, attendance, latest events and per-choir activity,
 * each through its own type, and isGodView classifies the response type.
 */
package com.quatetra.app.network

import com.google.gson.annotations.SerializedName

data class MetricsData(
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("counts")
    val counts: MetricsCounts? = null,
    @SerializedName("attendance")
    val attendance: MetricsAttendance? = null,
    @SerializedName("latest_events")
    val latestEvents: List<MetricsEvent> = emptyList(),
    @SerializedName("coros_activity")
    val choirsActivity: List<MetricsChoirActivity> = emptyList(),
) {
    /**
     * A null type gives false, while "god", "God" or "GOD" give true, since the comparison ignores
     * case.
     */
    val isGodView: Boolean
        get() = type.equals("god", ignoreCase = true)
}
