/*
 * Key function that returns null for any item it receives.
 */
package com.quatetra.app.screens

internal object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
