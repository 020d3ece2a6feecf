/*
 * Wraps a per-item key function as a lookup by list index over a fixed item list.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.RepertoireItem

private class ItemsKeyLookup(
    private val key: (item: RepertoireItem) -> Any,
    private val items: List<RepertoireItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
