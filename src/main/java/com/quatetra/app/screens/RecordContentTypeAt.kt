/*
 * Maps an index to the contentType of the item there; an out-of-range index throws.
 */
package com.quatetra.app.screens

private class RecordContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
