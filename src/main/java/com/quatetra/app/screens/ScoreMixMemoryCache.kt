/*
 * Caches up to 32 ScoreMixMeta values in memory by score id; when a put makes 33, the
 * earliest-inserted id is removed.
 */
package com.quatetra.app.screens

internal object ScoreMixMemoryCache {
    private const val MAX_ENTRIES = 32
    private val entries = linkedMapOf<Int, ScoreMixMeta>()

    /**
     * Reads never reorder entries.
     */
    fun get(scoreId: Int): ScoreMixMeta? = entries[scoreId]

    fun put(scoreId: Int, entry: ScoreMixMeta) {
        entries[scoreId] = entry
        // Drop the oldest entries once the limit is exceeded
        while (entries.size > MAX_ENTRIES) {
            val first = entries.keys.firstOrNull() ?: break
            entries.remove(first)
        }
    }
}
