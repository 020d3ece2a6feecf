package com.quatetra.app.network

/**
 * Any key absent from the reply, such as unread_count, is read as null.
 */
data class NotificationReadResponse(
    val success: Boolean? = null,
    val unread_count: Int? = null,
    val message: String? = null,
    val error: String? = null,
)
