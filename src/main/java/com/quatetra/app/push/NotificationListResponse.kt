/*
 * Models a notification list reply from the API, where the items may arrive under either of two
 * keys.
 */
package com.quatetra.app.push

// ─── Respuestas API ───────────────────────────────────────────────

data class NotificationListResponse(
    val success: Boolean? = null,
    val data: List<NotificationItem>? = null,
    val notifications: List<NotificationItem>? = null, // alias alternativo
    val unread_count: Int? = null,
    val invitation_token: String? = null,
    val message: String? = null,
) {
    /**
     * Prefers data, then notifications, else an empty list.
     */
    fun items(): List<NotificationItem> = data ?: notifications ?: emptyList()
}
