/*
 * Keeps a process-wide map of team context entries keyed by choir id. It holds at most eight
 * entries and drops the earliest inserted ones first.
 */
package com.quatetra.app.screens

internal object TeamContextMemoryCache {
    private val entries = linkedMapOf<Int, TeamContextCacheEntry>()

    fun get(choirId: Int): TeamContextCacheEntry? = entries[choirId]

    fun put(choirId: Int, entry: TeamContextCacheEntry) {
        // Re-putting an existing key replaces its value but keeps its original position in the
        // insertion-ordered map. Eviction therefore follows first insertion, not latest update.
        entries[choirId] = entry
        // Evict the oldest entries until at most 8 remain.
        while (entries.size > 8) {
            val firstKey = entries.keys.firstOrNull() ?: break
            entries.remove(firstKey)
        }
    }
}
