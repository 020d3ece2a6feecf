package com.quatetra.app.screens

/**
 * Shared empty callback for places that require a lambda but need no action.
 */
internal object AsistenciaScreenNoOp : () -> Unit {
    override fun invoke() {
        /* Intentionally does nothing. */
    }
}
