/*
 * Writes each edit of the manual-entry field into the shared draft state.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class AsistenciaScreenQrManualDraftChange(
    private val manualDraft: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        manualDraft.value = value
    }
}
