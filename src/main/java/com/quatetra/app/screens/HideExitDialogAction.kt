/*
 * Closes the unsaved-changes exit prompt by setting its flag false and leaves all edit state
 * untouched.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

private class HideExitDialogAction(
    private val showExitWithUnsavedChanges: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExitWithUnsavedChanges.value = false
    }
}
