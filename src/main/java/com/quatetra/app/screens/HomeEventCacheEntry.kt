package com.quatetra.app.screens

import com.quatetra.app.network.Event

/**
 * savedAt defaults to construction time; a clock reading before savedAt still counts as fresh.
 */
internal data class HomeEventCacheEntry(
    val nextEvent: Event?,
    val activeQrEvent: Event?,
    val includedAttendanceContext: Boolean = false,
    val savedAt: Long = System.currentTimeMillis()
) {
    // An entry stays usable for two minutes after it was saved.
    fun isFresh(now: Long = System.currentTimeMillis()): Boolean = now - savedAt <= 2 * 60_000L
}
