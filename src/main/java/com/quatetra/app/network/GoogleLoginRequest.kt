/*
 * Pairs a Google ID token string with a device id for login.
 */
package com.quatetra.app.network

data class GoogleLoginRequest(
    val google_id_token: String,
    val device_id: String,
)
