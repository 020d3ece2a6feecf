/*
 * Callback with no parameters that does nothing and returns Unit.
 */
package com.quatetra.app.screens

internal object PerfilScreenNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
