/*
 * Gson maps one add-on entry's key, name and active flag here, and any key missing from the JSON
 * leaves its field null.
 */
package com.quatetra.app.screens

import com.google.gson.annotations.SerializedName

data class AndroidCurrentAddonResponse(
    @SerializedName("key") val key: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("active") val active: Boolean? = null
)
