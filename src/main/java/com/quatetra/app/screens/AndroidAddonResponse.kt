/*
 * Describes one add-on entry read from JSON, with Gson mapping each snake_case key to its field.
 */
package com.quatetra.app.screens

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor, and absent keys stay
 * null or leave benefits as an empty list.
 */
data class AndroidAddonResponse(
    @SerializedName("product_id") val product_id: String? = null,
    @SerializedName("kind") val kind: String? = null,
    @SerializedName("addon_key") val addon_key: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("available") val available: Boolean? = null,
    @SerializedName("state") val state: String? = null,
    @SerializedName("badge") val badge: String? = null,
    @SerializedName("benefits") val benefits: List<String> = emptyList(),
    @SerializedName("billing_message") val billing_message: String? = null
)
