/*
 * Provides an (Int) -> Unit callback that ignores its argument and does nothing.
 */
package com.quatetra.app.screens

internal object AsistenciaScreenIntNoOp : (Int) -> Unit {
    override fun invoke(value: Int) = Unit
}
