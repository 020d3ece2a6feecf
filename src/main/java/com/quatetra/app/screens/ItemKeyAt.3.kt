package com.quatetra.app.screens

import com.quatetra.app.network.RepertoireItem

/** Clave estable por ítem para LazyList. */
internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<RepertoireItem>,
) : (Int) -> Any {
    /**
     * Index must lie within items; the key follows the item, not its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
