/*
 * Holds a login reply: success flag, optional token details, message and user.
 */
package com.quatetra.app.models

data class LoginResponse(
    val success: Boolean,
    val access_token: String?,
    val token_type: String?,
    val expires_in: Int?,
    val expires_at: String?,
    val message: String?,
    val user: User?,
)
