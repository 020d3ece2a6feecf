package com.quatetra.app.screens

/**
 * The inbox views: Pinned is a view of the received notices, Unread and Archived ask the API for
 * their own lists.
 */
internal enum class NotificationInboxFilter {
    All,
    Pinned,
    Unread,
    Archived,
}
