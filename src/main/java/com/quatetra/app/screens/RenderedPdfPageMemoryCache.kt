/*
 * Keeps up to four rendered page bitmaps and evicts the earliest inserted first; get does not
 * change that order.
 */
package com.quatetra.app.screens

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

internal object RenderedPdfPageMemoryCache {
    private const val MAX_ENTRIES = 4
    private val entries = linkedMapOf<String, ImageBitmap>()

    fun get(file: File, pageNumber: Int): ImageBitmap? = entries[cacheKey(file, pageNumber)]

    fun put(file: File, pageNumber: Int, bitmap: ImageBitmap) {
        entries[cacheKey(file, pageNumber)] = bitmap
        // Drop the earliest inserted entries once the limit is exceeded.
        while (entries.size > MAX_ENTRIES) {
            val oldestKey = entries.keys.firstOrNull() ?: break
            entries.remove(oldestKey)
        }
    }

    /**
     * Including lastModified makes a rewritten file miss the cache rather than return bitmaps of
     * its old contents; the outdated entries remain until evicted.
     */
    private fun cacheKey(file: File, pageNumber: Int): String =
        "${file.absolutePath}:${file.lastModified()}:$pageNumber"
}
