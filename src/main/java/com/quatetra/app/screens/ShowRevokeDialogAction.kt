/*
 * Callback that opens the revoke-saved-access dialog by setting its shared visibility flag to
 * true.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class ShowRevokeDialogAction(
    private val showRevokeSavedAccessDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showRevokeSavedAccessDialog.value = true
    }
}
