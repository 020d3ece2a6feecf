/*
 * Cancels manual entry by hiding the manual panel and clearing its draft, so reopening starts with
 * an empty field.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class AsistenciaScreenQrManualCancel(
    private val manualOpen: MutableState<Boolean>,
    private val manualDraft: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        manualOpen.value = false
        manualDraft.value = ""
    }
}
