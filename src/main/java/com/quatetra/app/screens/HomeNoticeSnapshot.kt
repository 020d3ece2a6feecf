/*
 * Unread notification count plus one unread item; defaults are zero and null.
 */
package com.quatetra.app.screens

import com.quatetra.app.push.NotificationItem

internal data class HomeNoticeSnapshot(
    val unreadCount: Int = 0,
    val latestUnread: NotificationItem? = null
)
