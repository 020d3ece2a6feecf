/*
 * A second shared no-argument callback that likewise does nothing.
 */
package com.quatetra.app.navigation

internal object NoOpSecondaryAction : () -> Unit {
    override fun invoke() = Unit
}
