/*
 * Holds a registration reply whose fields may all be absent, and reads whichever alternative
 * success signal or user field the reply filled.
 */
package com.quatetra.app.network

data class RegisterResponse(
    val success: Boolean? = null,
    val status: String? = null,
    val message: String? = null,
    val verification_required: Boolean? = null,
    val verification_window_hours: Int? = null,
    val verification_window_seconds: Int? = null,
    val can_resend: Boolean? = null,
    val email: String? = null,
    val user: User? = null,
    val usuario: User? = null,
    val field_errors: Map<String, String>? = null,
) {
    /**
     * A null status compares false here, so success is decided by the flag alone.
     */
    val isSuccessful: Boolean
        get() = success == true || status.equals("success", ignoreCase = true) ||
            status.equals("pending_verification", ignoreCase = true)

    /**
     * Prefers user and falls back to usuario.
     */
    fun authUser(): User? = user ?: usuario
}
