/*
 * Submits the manually typed event ID. It always closes and clears the panel, but calls onDetected
 * only with a non-blank trimmed value.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class AsistenciaScreenQrManualSubmit(
    private val onDetected: (String) -> Unit,
    private val manualDraft: MutableState<String>,
    private val manualOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Trimmed before the draft is cleared, so " 42 " is sent as "42".
        val targetEventId = manualDraft.value.trim()
        manualOpen.value = false
        manualDraft.value = ""
        if (targetEventId.isNotEmpty()) {
            onDetected(targetEventId)
        }
    }
}
