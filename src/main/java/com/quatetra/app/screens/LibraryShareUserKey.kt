/*
 * Keys each share row by its user's id, casting the item first.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.LibraryShareUser

internal object LibraryShareUserKey : (Any?) -> Any {
    override fun invoke(item: Any?): Any = (item as LibraryShareUser).id
}
