/*
 * Holds up to 32 ScoreDocumentMeta values in memory by score id, and drops the earliest-inserted
 * ids once a put goes past that limit.
 */
package com.quatetra.app.screens

internal object ScoreDocumentMemoryCache {
    private const val MAX_ENTRIES = 32
    private val entries = linkedMapOf<Int, ScoreDocumentMeta>()

    fun get(scoreId: Int): ScoreDocumentMeta? = entries[scoreId]

    fun put(scoreId: Int, entry: ScoreDocumentMeta) {
        // Replacing an existing id keeps its original insertion slot, so it is not protected from
        // eviction.
        entries[scoreId] = entry
        // Drop the oldest entries once the limit is exceeded
        while (entries.size > MAX_ENTRIES) {
            val first = entries.keys.firstOrNull() ?: break
            entries.remove(first)
        }
    }
}
