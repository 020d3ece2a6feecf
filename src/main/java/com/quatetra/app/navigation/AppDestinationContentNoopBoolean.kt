/*
 * Accepts one Boolean and ignores it, so calling it has no effect.
 */
package com.quatetra.app.navigation

private object AppDestinationContentNoopBoolean : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
    }
}
