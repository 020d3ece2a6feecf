/*
 * Holds one invitation as parsed from JSON, where the same fact may arrive under several field
 * names, and reduces those alternatives to single display values. Each resolved getter prefers the
 * nested choir or inviter object, then flat fields, then a fixed default such as "Coro",
 * "Director", 0 or an empty string. The token comes from the explicit field or else from the
 * action URL. Nothing changes after construction, so the getters can be called in any order.
 */
package com.quatetra.app.network

import com.google.gson.annotations.JsonAdapter
import com.quatetra.app.ui.localizedRoleLabel
import java.util.Locale

data class InvitationDto(
        val id: Int? = null,
        val status: String? = null,
        val role_offered: String? = null,
        val action_url: String? = null,
        val choir: ChoirSummaryDto? = null,
        val inviter: InviterSummaryDto? = null,
        val created_at: String? = null,
        val expires_at: String? = null,
        val token: String? = null,
        val choir_id: Int? = null,
        val coro_id: Int? = null,
        val choir_name: String? = null,
        val choir_logo_url: String? = null,
        val role: String? = null,
        val role_label: String? = null,
        val director_name: String? = null,
        @JsonAdapter(FlexibleBooleanAdapter::class) val requires_voice: Boolean? = null,
        val voice_id: Int? = null,
        val voice_name: String? = null,
        val voice_abbreviation: String? = null,
        val voice_options: List<ChoirInviteVoiceOption>? = null,
        @JsonAdapter(FlexibleBooleanAdapter::class) val already_member: Boolean? = null
) {
    fun resolvedChoirId(): Int {
        // A nested id of 0 or less is skipped, but choir_id and coro_id are not range-checked, so
        // a flat 0 or negative value is returned as is.
        return choir?.resolvedId()?.takeIf { it > 0 }
                ?: choir_id
                ?: coro_id
                ?: 0
    }

    fun resolvedChoirName(): String {
        return choir?.resolvedName()?.takeIf { it.isNotBlank() }
                ?: choir_name?.trim().orEmpty().ifBlank { "Coro" }
    }

    fun resolvedRoleLabel(): String {
        return localizedRoleLabel(role_label, role_offered, role)
    }

    fun resolvedLogoUrl(): String {
        return choir?.resolvedLogoUrl()?.takeIf { it.isNotBlank() }
                ?: normalizeQuatetraImageUrl(choir_logo_url)
    }

    fun resolvedInviterName(): String {
        return inviter?.resolvedName()?.takeIf { it.isNotBlank() }
                ?: director_name?.trim().orEmpty().ifBlank { "Director" }
    }

    fun resolvedInviterImageUrl(): String {
        return inviter?.resolvedProfileImageUrl()?.takeIf { it.isNotBlank() } ?: ""
    }

    fun normalizedStatus(): String {
        // A blank or missing status becomes already_member when that flag is true and invalid
        // otherwise, "valid" maps to pending, and any other value comes back trimmed and
        // lowercased, e.g. " Accepted " gives accepted.
        return when (status?.trim()?.lowercase(Locale.ROOT).orEmpty()) {
            "valid" -> "pending"
            "" -> if (already_member == true) "already_member" else "invalid"
            else -> status?.trim()?.lowercase(Locale.ROOT).orEmpty()
        }
    }

    fun resolvedVoiceId(): Int {
        return voice_id ?: 0
    }

    fun resolvedToken(): String {
        val explicit = token?.trim().orEmpty()
        if (explicit.isNotBlank()) {
            return explicit
        }
        val url = action_url?.trim().orEmpty()
        if (url.isBlank()) {
            return ""
        }
        // Look for the token in the query string first, then in the fragment.
        return listOf(url.substringAfter('?', "").substringBefore('#'), url.substringAfter('#', ""))
                .asSequence()
                .flatMap { part -> part.split('&').asSequence() }
                .mapNotNull { pair ->
                    val key = decodeInviteUrlPart(pair.substringBefore('=', "").trim())
                    val value = decodeInviteUrlPart(pair.substringAfter('=', "").trim())
                    // A pair without '=' gets an empty key and is dropped. For ?a=1&token=abc#x
                    // the query part is a=1&token=abc, so abc is returned before the fragment is
                    // read.
                    if ((key == "token" || key == "invitation_token") && value.isNotBlank()) value else null
                }
                .firstOrNull()
                .orEmpty()
    }

    fun requiresVoiceSelection(): Boolean {
        // True only when the flag is set, no voice is assigned yet (voice_id null or at most 0),
        // and at least one option exists to choose from.
        return requires_voice == true && resolvedVoiceId() <= 0 && voice_options.orEmpty().isNotEmpty()
    }
}
