/*
 * Supplies a content-type lookup that returns null for every item.
 */
package com.quatetra.app.screens

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
