/*
 * Holds a metrics response's attendance summary as nullable counts, which Gson reads from the
 * snake_case keys named on each field.
 */
package com.quatetra.app.network

import com.google.gson.annotations.SerializedName

data class MetricsAttendance(
    @SerializedName("total_events")
    val totalEvents: Int? = null,
    @SerializedName("presents")
    val presents: Int? = null,
    @SerializedName("absents")
    val absents: Int? = null,
    @SerializedName("rate")
    val rate: Int? = null,
)
