package com.quatetra.app.screens

/**
 * Shared Int callback for events that need no handling; the value is ignored.
 */
private object AsistenciaScreenIntNoOp : (Int) -> Unit {
    override fun invoke(value: Int) = Unit
}
