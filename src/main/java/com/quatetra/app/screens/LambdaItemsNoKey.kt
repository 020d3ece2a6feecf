/*
 * A shared function that ignores its argument and always returns null.
 */
package com.quatetra.app.screens

private object LambdaItemsNoKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
