package com.quatetra.app.screens

// Maps a lazy-list index to the key of the item at that index.
class ItemKeyLambda(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // The index must be within items, and Compose rejects duplicate keys.
        return key(items[index])
    }
}
