/*
 * Holds a user profile whose fields all default to null, and derives a display name, canonical
 * role and photo address from them.
 */
package com.quatetra.app.network

import com.quatetra.app.ui.canonicalRoleCode

data class ProfileUser(
    val id: Int? = null,
    val name: String? = null,
    val display_name: String? = null,
    val first_name: String? = null,
    val last_name: String? = null,
    val email: String? = null,
    val role: String? = null,
    val profile_image: String? = null,
    val profile_image_url: String? = null,
    val status: String? = null,
    val language: String? = null,
    val onboarding_completed: Boolean? = null,
    val email_verified_at: String? = null,
    val created_at: String? = null,
    val is_god: Boolean? = null,
    val profile_demographics_completed: Boolean? = null,
) {
    /**
     * Only null falls through, so an empty display_name still wins; otherwise first_name "Ann"
     * with no last_name gives "Ann".
     */
    fun displayName(): String = display_name
        ?: name
        ?: listOfNotNull(first_name, last_name).joinToString(" ").trim()

    fun effectiveRole(): String? = canonicalRoleCode(role)

    /**
     * profile_image_url wins over profile_image even when empty.
     */
    fun photoUri(): String? = normalizeRemotePhotoUri(profile_image_url ?: profile_image)
}
