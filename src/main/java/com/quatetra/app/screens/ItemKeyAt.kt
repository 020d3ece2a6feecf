package com.quatetra.app.screens

/** Clave estable por ítem para LazyList. */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Looks up the item's key by position. An index outside the list throws; the key follows the
     * item, not its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
