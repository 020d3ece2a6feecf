package com.quatetra.app.screens

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Looks up the item's key by position. An index outside the list throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
