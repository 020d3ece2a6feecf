/*
 * A function object that hides the revoke-saved-access dialog by setting its shared flag false.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class RevokeSavedAccessDismissAction(
    private val showRevokeSavedAccessDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRevokeSavedAccessDialog.value = false
    }
}
