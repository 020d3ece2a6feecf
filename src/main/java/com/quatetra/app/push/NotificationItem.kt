/*
 * Holds one notification record in which some facts arrive under alternate keys, and the resolver
 * methods below pick one value from those alternates in a fixed order.
 */
package com.quatetra.app.push

/**
 * Every property is nullable and defaults to null, so an instance can be built from partial data.
 */
data class NotificationItem(
    val id: Int? = null,
    val notification_id: Int? = null,
    val invitation_id: Int? = null,
    val invitation_token: String? = null,
    val type: String? = null,
    val type_label: String? = null,
    val priority: String? = null,
    val priority_label: String? = null,
    val title: String? = null,
    val body: String? = null,
    val body_excerpt: String? = null,
    val choir_id: Int? = null,
    val choir_name: String? = null,
    val coro_nombre: String? = null,
    val choir: NotificationChoir? = null,
    val coro: NotificationChoir? = null,
    val creator_name: String? = null,
    val deep_link: String? = null,
    val is_read: Boolean? = null,
    val read_at: String? = null,
    val pinned: Boolean? = null,
    val is_pinned: Boolean? = null,
    val pinned_at: String? = null,
    val created_at: String? = null,
    val sent_at: String? = null,
    val relative_time_label: String? = null,
    val is_high_priority: Boolean? = null,
    val sender: NotificationSender? = null,
    val created_by: Int? = null,
    val visible_to_future_members: Boolean? = null,
    val is_admin_global: Boolean? = null
) {
    /**
     * Uses notification_id first, then id, and returns 0 when both are null.
     */
    fun resolvedNotificationId(): Int = notification_id ?: id ?: 0
    /**
     * Explicit flags win, is_pinned before pinned; only when both are null does a non-blank
     * pinned_at mean pinned, so is_pinned=false with pinned_at set gives false.
     */
    fun resolvedPinned(): Boolean = is_pinned ?: pinned ?: !pinned_at.isNullOrBlank()
    /**
     * Returns the first non-blank candidate in this order, trimmed, or null if none; choir_name "
     * " with coro_nombre " Coro A " gives "Coro A".
     */
    fun resolvedChoirName(): String? = listOf(
        choir_name,
        coro_nombre,
        choir?.name,
        choir?.nombre,
        coro?.name,
        coro?.nombre
    )
        .firstOrNull { !it.isNullOrBlank() }
        ?.trim()
}
