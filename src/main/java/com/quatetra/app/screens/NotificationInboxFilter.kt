package com.quatetra.app.screens

/**
 * File-private: only code in this file can use these filters.
 */
private enum class NotificationInboxFilter {
    All,
    Pinned,
    Unread,
}
