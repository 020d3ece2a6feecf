package com.quatetra.app.screens

import com.quatetra.app.push.NotificationItem

// Uses the notification id as list key, falling back to the hash when no valid id exists.
internal object NotificationStableKey : (NotificationItem) -> Any {
    /**
     * A non-positive id counts as missing, e.g. id 0 keys by hashCode().
     */
    override fun invoke(item: NotificationItem): Any =
        item.resolvedNotificationId().takeIf { it > 0 } ?: item.hashCode()
}
