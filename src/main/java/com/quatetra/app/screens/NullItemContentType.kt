/*
 * Gives every item a null content type, whatever item is passed.
 */
package com.quatetra.app.screens

private object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
