/*
 * Carries the server's suggested product, identified by product and bundle keys, with a reason.
 */
package com.quatetra.app.screens

import com.google.gson.annotations.SerializedName

/**
 * All three fields may be null when the server omits them.
 */
data class AndroidRecommendationResponse(
    @SerializedName("product_id") val product_id: String? = null,
    @SerializedName("bundle_key") val bundle_key: String? = null,
    @SerializedName("reason") val reason: String? = null,
)
