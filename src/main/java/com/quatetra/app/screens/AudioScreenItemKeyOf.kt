/*
 * Turns a per-item key function into an index-based one by returning key(items[index]).
 */
package com.quatetra.app.screens

import com.quatetra.app.network.RepertoireItem

internal class AudioScreenItemKeyOf(
    private val key: (RepertoireItem) -> Any,
    private val items: List<RepertoireItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
