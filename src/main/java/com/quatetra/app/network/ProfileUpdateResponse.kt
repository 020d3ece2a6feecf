/*
 * Holds a profile-update reply; every field defaults to null when absent.
 */
package com.quatetra.app.network

data class ProfileUpdateResponse(
    val success: Boolean? = null,
    val status: String? = null,
    val message: String? = null,
    val user: ProfileUser? = null,
    val active_choir_id: Int? = null,
    val active_choir: Choir? = null,
) {
    /**
     * Returns user as is.
     */
    fun item(): ProfileUser? = user
}
