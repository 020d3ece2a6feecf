/*
 * Asks to pin or unpin one notification by its id, as the pinned flag says.
 */
package com.quatetra.app.network

data class NotificationPinRequest(
    val notification_id: Int,
    val pinned: Boolean
)
