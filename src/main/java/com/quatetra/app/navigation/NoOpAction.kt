/*
 * A shared no-argument callback whose invoke does nothing and returns Unit.
 */
package com.quatetra.app.navigation

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
