/*
 * Keeps rendered page lists for up to six scores, evicting in insertion order. get does not
 * refresh an entry, and replacing a score keeps its original place.
 */
package com.quatetra.app.screens

internal object RenderedPdfMemoryCache {
    private const val MAX_ENTRIES = 6
    private val entries = linkedMapOf<Int, List<PdfPageUi>>()

    fun get(scoreId: Int): List<PdfPageUi>? = entries[scoreId]

    fun put(scoreId: Int, pages: List<PdfPageUi>) {
        entries[scoreId] = pages
        // Drop the earliest inserted entries once the limit is exceeded.
        while (entries.size > MAX_ENTRIES) {
            val oldestKey = entries.keys.firstOrNull() ?: break
            entries.remove(oldestKey)
        }
    }
}
