/*
 * One recent event in a metrics response, with its choir name and presence totals; startsAt keeps
 * the raw string from JSON, unparsed.
 */
package com.quatetra.app.network

import com.google.gson.annotations.SerializedName

data class MetricsEvent(
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("starts_at")
    val startsAt: String? = null,
    @SerializedName("choir_name")
    val choirName: String? = null,
    @SerializedName("presents")
    val presents: Int? = null,
    @SerializedName("absents")
    val absents: Int? = null,
)
