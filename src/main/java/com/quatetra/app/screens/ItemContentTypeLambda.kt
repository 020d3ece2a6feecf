package com.quatetra.app.screens

// Maps a lazy-list index to the content type of the item at that index.
class ItemContentTypeLambda(private val contentType: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
