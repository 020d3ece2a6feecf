package com.quatetra.app.screens

internal object HomeEventMemoryCache {
    /**
     * Eviction follows insertion order; putting an existing choir again keeps its original
     * position.
     */
    private val entries = LinkedHashMap<Int, HomeEventCacheEntry>()

    /**
     * Returns entries of any age; callers check isFresh themselves.
     */
    fun get(choirId: Int): HomeEventCacheEntry? = entries[choirId]

    fun put(choirId: Int, entry: HomeEventCacheEntry) {
        entries[choirId] = entry
        // Keep at most 8 choirs, dropping the oldest inserted ones first.
        while (entries.size > 8) {
            val first = entries.keys.firstOrNull() ?: break
            entries.remove(first)
        }
    }
}
