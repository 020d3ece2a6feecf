/*
 * Callable object that hides the invitation dialog by writing false into the shared visibility
 * state it was given.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class DismissInvitationDialogAction(
    private val showInvitationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showInvitationDialog.value = false
    }
}
