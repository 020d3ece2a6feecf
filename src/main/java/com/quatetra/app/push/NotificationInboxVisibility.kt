package com.quatetra.app.push

import com.quatetra.app.network.Choir

/**
 * As soon as a recipient can open the inbox, only notifications that existed before they could
 * access (account created, or membership in that choir) must be hidden. Anything created after
 * that moment (sent_at / created_at from the API) stays visible.
 *
 * Global notifications use only [userAccountCreatedAt]. Choir notifications combine
 * **max(account created, membership created)** in their respective choir.
 *
 * Unparseable notification timestamps are hidden once an anchor exists. Unparseable anchors → visible.
 */
object NotificationInboxVisibility {

    /**
     * Blank input and the Long.MIN_VALUE "unknown" result both become null, so callers only ever
     * see a real time or nothing.
     */
    private fun parseOptionalMillis(raw: String?): Long? {
        val trimmed = (raw ?: "").trim().ifEmpty { return null }
        val ms = parseNotificationTimestampToMillis(trimmed)
        if (ms == Long.MIN_VALUE) return null
        return ms
    }

    /**
     * The later of the two times wins, e.g. account 1000 ms and membership 5000 ms give 5000. If
     * only one parses, it is used alone. Null when neither parses, which keeps the item visible.
     */
    fun anchorMillis(userAccountCreatedAt: String?, membershipCreatedAt: String?): Long? {
        val a = parseOptionalMillis(userAccountCreatedAt)
        val b = parseOptionalMillis(membershipCreatedAt)
        return when {
            a != null && b != null -> maxOf(a, b)
            a != null -> a
            b != null -> b
            else -> null
        }
    }

    fun notificationTimestampMillis(item: NotificationItem): Long? {
        // sent_at is preferred; a missing or blank sent_at falls back to created_at.
        val raw = item.sent_at?.trim()?.takeIf { it.isNotEmpty() }
            ?: item.created_at?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        return parseOptionalMillis(raw)
    }

    fun isVisibleForRecipient(
        item: NotificationItem,
        currentUserId: Int,
        userAccountCreatedAt: String?,
        choirs: List<Choir>
    ): Boolean {
        // Without a known user there is nothing to compare against, so nothing is hidden.
        if (currentUserId <= 0) return true
        val creator = item.created_by ?: 0
        // A sender always sees their own notifications. A missing or zero creator never matches.
        if (creator > 0 && creator == currentUserId) return true
        if (item.visible_to_future_members == true) return true

        val choirId = item.choir_id ?: 0
        val isGlobal = item.is_admin_global == true || choirId <= 0
        // A choir absent from [choirs] yields no membership time, so the anchor falls back to the
        // account time.
        val membershipCreatedAt = if (isGlobal || choirId <= 0) {
            null
        } else {
            choirs.find { it.resolvedId() == choirId }?.membership_created_at
        }
        val anchorMs = if (isGlobal) {
            anchorMillis(userAccountCreatedAt, null)
        } else {
            anchorMillis(userAccountCreatedAt, membershipCreatedAt)
        }
        // No reliable anchor → do not hide.
        if (anchorMs == null) return true

        // Once an anchor exists, an unreadable item time hides the item. A time equal to the
        // anchor still counts as visible.
        val itemMs = notificationTimestampMillis(item) ?: return false
        return itemMs >= anchorMs
    }

    fun filterNotificationsForRecipient(
        items: List<NotificationItem>,
        currentUserId: Int,
        userAccountCreatedAt: String?,
        choirs: List<Choir>
    ): List<NotificationItem> {
        // Same shortcut as in isVisibleForRecipient; the input list is returned as is.
        if (currentUserId <= 0) return items
        return items.filter {
            isVisibleForRecipient(it, currentUserId, userAccountCreatedAt, choirs)
        }
    }
}
