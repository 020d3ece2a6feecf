/*
 * Accepts a nullable Int, null included, and ignores it without any effect.
 */
package com.quatetra.app.navigation

private object AppDestinationContentNoopInt : (Int?) -> Unit {
    override fun invoke(value: Int?) {
    }
}
