/*
 * Caches one agenda load, its events or an error message, stamped with its save time.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.Event

internal data class AgendaCacheEntry(
    val events: List<Event>,
    val errorMessage: String?,
    val savedAt: Long = System.currentTimeMillis()
) {
    // Cached agenda stays valid for 45 seconds
    fun isFresh(now: Long = System.currentTimeMillis()): Boolean {
        // The check is inclusive, so an entry exactly 45000 ms old still counts as fresh.
        return (now - savedAt) <= 45_000L
    }
}
