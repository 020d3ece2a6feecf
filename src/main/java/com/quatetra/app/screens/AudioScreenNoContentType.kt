/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.quatetra.app.screens

internal object AudioScreenNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
