/*
 * Holds a new event's fields; coro_id defaults to the value of choir_id, and the notice,
 * notification and push flags default on while email defaults off.
 */
package com.quatetra.app.network

data class EventCreateRequest(
    val choir_id: Int? = null,
    val coro_id: Int? = choir_id,
    val title: String,
    val event_type: String,
    val starts_at: String,
    val ends_at: String? = null,
    val location: String? = null,
    val notes: String? = null,
    val show_as_notice: Boolean = true,
    val notify_members: Boolean = true,
    val send_push: Boolean = true,
    val send_email: Boolean = false
)
