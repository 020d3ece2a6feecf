/*
 * Closes the QR help panel by setting the shared help-open state to false.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class AsistenciaScreenQrHelpClose(
    private val helpOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        helpOpen.value = false
    }
}
