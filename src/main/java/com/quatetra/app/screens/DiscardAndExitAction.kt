/*
 * Closes the unsaved-changes exit prompt and clears the unsaved flag, then calls onBack, so the
 * screen leaves with both flags false.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class DiscardAndExitAction(
    private val onBack: () -> Unit,
    private val hasUnsavedChanges: MutableState<Boolean>,
    private val showExitWithUnsavedChanges: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        hasUnsavedChanges.value = false
        showExitWithUnsavedChanges.value = false
        onBack()
    }
}
