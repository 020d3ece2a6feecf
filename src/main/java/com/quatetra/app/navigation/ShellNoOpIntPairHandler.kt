/*
 * A shared object that ignores both Int arguments, for places that need a two-Int callback.
 */
package com.quatetra.app.navigation

internal object ShellNoOpIntPairHandler : (Int, Int) -> Unit {
    override fun invoke(p1: Int, p2: Int) {}
}
