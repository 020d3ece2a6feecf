/*
 * Keeps a deleted notification with its index and whether it was unread.
 */
package com.quatetra.app.screens

import com.quatetra.app.push.NotificationItem

internal data class DeletedNotificationRecord(
  val notification: NotificationItem,
  val index: Int,
  val wasUnread: Boolean,
)
