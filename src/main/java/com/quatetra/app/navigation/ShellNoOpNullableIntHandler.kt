/*
 * A shared object that ignores its nullable Int argument, including null, and does nothing.
 */
package com.quatetra.app.navigation

internal object ShellNoOpNullableIntHandler : (Int?) -> Unit {
    override fun invoke(p1: Int?) {}
}
