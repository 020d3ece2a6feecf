/*
 * Closes the about dialog by setting its shared visibility state to false.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class HideAboutQuatetraDialogAction(
    private val showAboutQuatetraDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAboutQuatetraDialog.value = false
    }
}
