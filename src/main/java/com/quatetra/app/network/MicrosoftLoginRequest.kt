/*
 * Carries a Microsoft ID token with its nonce and a device id for login.
 */
package com.quatetra.app.network

data class MicrosoftLoginRequest(
    val microsoft_id_token: String,
    val nonce: String,
    val device_id: String
)
