/*
 * A single shared function object that does nothing when called, for places that need a
 * no-argument callback.
 */
package com.quatetra.app.navigation

internal object ShellNoOpAction : () -> Unit {
    override fun invoke() {}
}
