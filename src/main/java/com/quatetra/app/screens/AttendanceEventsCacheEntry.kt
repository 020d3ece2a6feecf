/*
 * Caches a choir's events and selected event, stamped at creation. An entry saved at t is fresh
 * through t+45000 ms, stale at t+45001.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.Event

internal data class AttendanceEventsCacheEntry(
    val events: List<Event>,
    val selectedEventId: Int,
    val errorMessage: String?,
    val savedAt: Long = System.currentTimeMillis(),
) {
    // Entries stay fresh for 45 seconds.
    fun isFresh(now: Long = System.currentTimeMillis()): Boolean =
        now - savedAt <= 45_000L
}
