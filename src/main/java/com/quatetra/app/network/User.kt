package com.quatetra.app.network

/**
 * The user returned with a login or registration. Every field defaults to null, so a partially
 * filled user still parses.
 */
data class User(
    val id: Int? = null,
    val name: String? = null,
    val display_name: String? = null,
    val first_name: String? = null,
    val last_name: String? = null,
    val email: String? = null,
    val role: String? = null,
    val profile_image: String? = null,
    val profile_image_url: String? = null,
    val created_at: String? = null,
    val is_god: Boolean? = null,
    val startDate: String? = null,
    val voice: String? = null,
) {
    /**
     * Prefers display_name, then name, then first and last names joined by a space; if all are
     * null, the result is an empty string.
     */
    fun displayName(): String = display_name
        ?: name
        ?: listOfNotNull(first_name, last_name).joinToString(" ").trim()

    /**
     * profile_image_url takes priority over profile_image; "" when neither is usable.
     */
    fun photoUri(): String = normalizeRemotePhotoUri(profile_image_url ?: profile_image)
}
