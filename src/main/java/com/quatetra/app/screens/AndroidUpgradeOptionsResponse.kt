/*
 * Holds the upgrade-options reply decoded by Gson, each property bound to the JSON key named in
 * its SerializedName annotation.
 */
package com.quatetra.app.screens

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a key missing from the JSON leaves null or an empty list.
 */
data class AndroidUpgradeOptionsResponse(
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("current") val current: AndroidCurrentPlanResponse? = null,
    @SerializedName("context") val context: AndroidUpgradeContextResponse? = null,
    @SerializedName("recommendation") val recommendation: AndroidRecommendationResponse? = null,
    @SerializedName("products") val products: List<AndroidProductResponse> = emptyList(),
    @SerializedName("addons") val addons: List<AndroidAddonResponse> = emptyList(),
    @SerializedName("billing") val billing: AndroidBillingResponse? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("message") val message: String? = null
)
