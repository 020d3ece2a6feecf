/*
 * Gives every item a null key, ignoring the item passed in.
 */
package com.quatetra.app.screens

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
