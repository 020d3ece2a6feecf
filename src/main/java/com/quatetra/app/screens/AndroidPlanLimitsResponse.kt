/*
 * Gson reads the plan's caps for choirs, singers, storage in megabytes and assistants here, and a
 * missing key leaves that cap null.
 */
package com.quatetra.app.screens

import com.google.gson.annotations.SerializedName

data class AndroidPlanLimitsResponse(
    @SerializedName("choirs") val choirs: Int? = null,
    @SerializedName("singers") val singers: Int? = null,
    @SerializedName("storage_mb") val storage_mb: Int? = null,
    @SerializedName("assistants") val assistants: Int? = null
)
