/*
 * Names the event a delete request targets by its event_id alone.
 */
package com.quatetra.app.network

data class EventDeleteRequest(
    val event_id: Int
)
