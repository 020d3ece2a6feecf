/*
 * Wraps a single notification id in a field named notification_id.
 */
package com.quatetra.app.push

data class NotificationIdRequest(
    val notification_id: Int
)
