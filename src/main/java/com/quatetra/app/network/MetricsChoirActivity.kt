/*
 * Describes one choir's activity in a metrics response; Gson maps the JSON key repertorio_count
 * onto repertoireCount.
 */
package com.quatetra.app.network

import com.google.gson.annotations.SerializedName

data class MetricsChoirActivity(
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("repertorio_count")
    val repertoireCount: Int? = null,
    @SerializedName("member_count")
    val memberCount: Int? = null,
)
