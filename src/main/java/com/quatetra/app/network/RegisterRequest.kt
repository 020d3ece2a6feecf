/*
 * Carries sign-up fields; terms acceptance defaults to true and the invitation token to null.
 */
package com.quatetra.app.network

data class RegisterRequest(
    val first_name: String,
    val last_name: String,
    val email: String,
    val password: String,
    val confirm_password: String,
    val accept_terms: Boolean = true,
    val invitation_token: String? = null,
)
