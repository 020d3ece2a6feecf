/*
 * Pairs a required event id with a required attendee id.
 */
package com.quatetra.app.network

data class AttendanceRequest(
    val event_id: Int,
    val attendee_id: Int,
)
