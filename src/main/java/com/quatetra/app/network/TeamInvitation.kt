/*
 * Team invitation that derives display labels for its email, role and voice.
 */
package com.quatetra.app.network

import com.quatetra.app.ui.localizedRoleLabel

data class TeamInvitation(
    val id: Int? = null,
    val email: String? = null,
    val token: String? = null,
    val role: String? = null,
    val role_label: String? = null,
    val voice_id: Int? = null,
    val voice_name: String? = null,
    val voice_abbreviation: String? = null,
    val status: String? = null,
    val expires_at: String? = null,
    val choir_name: String? = null
) {
    /**
     * A null or blank trimmed email yields the fallback. JvmOverloads lets Java callers omit it.
     */
    @JvmOverloads
    fun emailLabel(fallback: String = "Invitacion"): String =
        email?.trim().orEmpty().ifBlank { fallback }

    fun roleLabel(): String = localizedRoleLabel(role_label, role)

    /**
     * Returns the trimmed abbreviation if it is not blank, else the trimmed name, which may be
     * empty.
     */
    fun voiceLabel(): String =
        voice_abbreviation?.trim().orEmpty().ifBlank { voice_name?.trim().orEmpty() }
}
