/*
 * Holds resource usage counts that Gson decodes from JSON.
 */
package com.quatetra.app.screens

import com.google.gson.annotations.SerializedName

/**
 * Each count is nullable and defaults to null, so a key missing from the JSON reads as null, not
 * zero.
 */
data class AndroidPlanUsageResponse(
    @SerializedName("choirs") val choirs: Int? = null,
    @SerializedName("singers") val singers: Int? = null,
    @SerializedName("storage_mb") val storage_mb: Int? = null,
    @SerializedName("assistants") val assistants: Int? = null,
)
