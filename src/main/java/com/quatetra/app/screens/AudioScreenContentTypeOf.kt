/*
 * Turns a per-item content-type function into an index-based one by passing items[index] to it.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.RepertoireItem

internal class AudioScreenContentTypeOf(
    private val contentType: (RepertoireItem) -> Any?,
    private val items: List<RepertoireItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
