/*
 * Maps a billing JSON object; purchase_enabled stays null when absent, distinct from false.
 */
package com.quatetra.app.screens

import com.google.gson.annotations.SerializedName

data class AndroidBillingResponse(
    @SerializedName("provider") val provider: String? = null,
    @SerializedName("purchase_enabled") val purchase_enabled: Boolean? = null,
    @SerializedName("message") val message: String? = null
)
