/*
 * A shared object that ignores its Int argument, for places that need an Int callback.
 */
package com.quatetra.app.navigation

internal object ShellNoOpIntHandler : (Int) -> Unit {
    override fun invoke(p1: Int) {}
}
