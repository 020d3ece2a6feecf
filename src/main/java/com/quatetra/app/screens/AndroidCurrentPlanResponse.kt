/*
 * Gson parses the current-plan JSON into this holder, filling plain plan fields and the nested
 * limits, usage and capabilities objects, plus a list of add-on entries.
 */
package com.quatetra.app.screens

import com.google.gson.annotations.SerializedName

/**
 * Every scalar and nested object defaults to null when its key is absent, but addons defaults to
 * an empty list.
 */
data class AndroidCurrentPlanResponse(
    @SerializedName("plan_key") val plan_key: String? = null,
    @SerializedName("plan_code") val plan_code: String? = null,
    @SerializedName("plan_name") val plan_name: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("source") val source: String? = null,
    @SerializedName("renewal_date") val renewal_date: String? = null,
    @SerializedName("limits") val limits: AndroidPlanLimitsResponse? = null,
    @SerializedName("usage") val usage: AndroidPlanUsageResponse? = null,
    @SerializedName("capabilities") val capabilities: AndroidCapabilitiesResponse? = null,
    @SerializedName("addons") val addons: List<AndroidCurrentAddonResponse> = emptyList()
)
