/*
 * Describes a user a library item can be shared with.
 */
package com.quatetra.app.network

data class LibraryShareUser(
    val id: Int = 0,
    val name: String? = null,
    val email: String? = null,
    val profile_image: String? = null,
    val profile_image_url: String? = null,
    val initial: String? = null
) {
    /**
     * Skips a blank name for email, but returns a blank email unchanged; empty string only when
     * both are null.
     */
    fun displayLabel(): String =
        (name?.takeIf { it.isNotBlank() } ?: email ?: "")
}
