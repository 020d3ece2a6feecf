/*
 * Accepts an Int index and ignores it, so calling it has no effect.
 */
package com.quatetra.app.navigation

private object AppDestinationContentNoopIndex : (Int) -> Unit {
    override fun invoke(index: Int) {
    }
}
