/*
 * Holds the reply to creating a notification; every field is nullable, so a missing key stays
 * null.
 */
package com.quatetra.app.network

data class NotificationCreateResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val notification_id: Int? = null
)
