/*
 * Singleton (Boolean) -> Unit callback that ignores its argument and does nothing.
 */
package com.quatetra.app.navigation

internal object TabletShellNoOpBooleanHandler : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = Unit
}
