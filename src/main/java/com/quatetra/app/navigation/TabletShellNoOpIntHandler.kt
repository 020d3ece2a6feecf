/*
 * Singleton (Int) -> Unit callback that ignores its argument and does nothing.
 */
package com.quatetra.app.navigation

internal object TabletShellNoOpIntHandler : (Int) -> Unit {
    override fun invoke(p1: Int) = Unit
}
