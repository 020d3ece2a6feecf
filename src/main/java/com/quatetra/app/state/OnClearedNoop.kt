/*
 * A shared callback that takes no arguments and does nothing when invoked.
 */
package com.quatetra.app.state

internal object OnClearedNoop : () -> Unit {
    override fun invoke() = Unit
}
