/*
 * Describes one product as Gson decodes it from JSON. The state text is kept raw, as the kind of
 * value AndroidPlanProductState.fromApi accepts, next to nested capability and limit objects.
 */
package com.quatetra.app.screens

import com.google.gson.annotations.SerializedName

/**
 * Scalar fields are nullable and default to null. Benefits defaults to an empty list, so a product
 * with no benefits key still gives a list to iterate over.
 */
data class AndroidProductResponse(
    @SerializedName("product_id") val product_id: String? = null,
    @SerializedName("kind") val kind: String? = null,
    @SerializedName("bundle_key") val bundle_key: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("tier_rank") val tier_rank: Int? = null,
    @SerializedName("available") val available: Boolean? = null,
    @SerializedName("state") val state: String? = null,
    @SerializedName("badge") val badge: String? = null,
    @SerializedName("benefits") val benefits: List<String> = emptyList(),
    @SerializedName("capabilities") val capabilities: AndroidCapabilitiesResponse? = null,
    @SerializedName("limits") val limits: AndroidPlanLimitsResponse? = null,
    @SerializedName("billing_message") val billing_message: String? = null,
)
