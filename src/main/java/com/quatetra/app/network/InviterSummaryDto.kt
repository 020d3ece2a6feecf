/*
 * Holds an inviter summary whose image fields Gson maps from snake_case keys, and supplies display
 * fallbacks: "Director" for a blank name and a normalized image URL.
 */
package com.quatetra.app.network

import com.google.gson.annotations.SerializedName

data class InviterSummaryDto(
    val id: Int? = null,
    val name: String? = null,
    @SerializedName("profile_image_url") val profileImageUrl: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null
) {
    fun resolvedName(): String = name?.trim().orEmpty().ifBlank { "Director" }

    fun resolvedProfileImageUrl(): String {
        // profile_image_url wins; avatar_url is used only when the former is null or blank after
        // trimming.
        val rawUrl = profileImageUrl?.trim().orEmpty().ifBlank { avatarUrl?.trim().orEmpty() }
        if (rawUrl.isBlank()) return ""

        return normalizeQuatetraImageUrl(rawUrl)
    }
}
