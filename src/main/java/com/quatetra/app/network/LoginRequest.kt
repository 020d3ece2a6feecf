/*
 * Carries the login email and password, plus an optional device id that defaults to null.
 */
package com.quatetra.app.network

data class LoginRequest(
    val email: String,
    val password: String,
    val device_id: String? = null
)
