/*
 * Keeps agenda cache entries per choir id in process memory, capped in size by insertion order.
 */
package com.quatetra.app.screens

internal object AgendaMemoryCache {
    private val entries = LinkedHashMap<Int, AgendaCacheEntry>()

    fun get(choirId: Int): AgendaCacheEntry? = entries[choirId]

    fun put(choirId: Int, entry: AgendaCacheEntry) {
        // Re-putting an existing id swaps the value but keeps its old position, so it is not
        // treated as newest.
        entries[choirId] = entry
        // Keep at most 12 entries, evicting the oldest inserted first
        while (entries.size > 12) {
            val firstKey = entries.keys.firstOrNull() ?: break
            entries.remove(firstKey)
        }
    }
}
