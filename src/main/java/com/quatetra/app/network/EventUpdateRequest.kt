/*
 * Carries an edit to the event named by event_id, with coro_id defaulting to choir_id and no
 * notification flags.
 */
package com.quatetra.app.network

data class EventUpdateRequest(
    val event_id: Int,
    val choir_id: Int? = null,
    val coro_id: Int? = choir_id,
    val title: String,
    val event_type: String,
    val starts_at: String,
    val ends_at: String? = null,
    val location: String? = null,
    val notes: String? = null
)
