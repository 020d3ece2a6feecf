/*
 * Accepts two Boolean arguments and ignores both, so calling it has no effect.
 */
package com.quatetra.app.navigation

private object AppDestinationContentNoopBooleans : (Boolean, Boolean) -> Unit {
    override fun invoke(first: Boolean, second: Boolean) {
    }
}
