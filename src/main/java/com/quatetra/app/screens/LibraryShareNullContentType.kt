/*
 * One shared function object that maps every item, null included, to null.
 */
package com.quatetra.app.screens

/**
 * Returns null for every item, so no item gets its own value.
 */
internal object LibraryShareNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
