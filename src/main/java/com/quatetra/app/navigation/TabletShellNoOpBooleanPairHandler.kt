/*
 * A shared object that ignores both Boolean arguments, for places that need a Boolean-pair
 * callback.
 */
package com.quatetra.app.navigation

internal object TabletShellNoOpBooleanPairHandler : (Boolean, Boolean) -> Unit {
    override fun invoke(p1: Boolean, p2: Boolean) {}
}
