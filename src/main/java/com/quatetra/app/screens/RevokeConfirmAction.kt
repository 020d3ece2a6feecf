/*
 * Confirms revoking saved device access: it hides the confirmation dialog first, then runs the
 * revoke handler.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class RevokeConfirmAction(
    private val onRevokeSavedDeviceAccess: () -> Unit,
    private val showRevokeSavedAccessDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showRevokeSavedAccessDialog.value = false
        onRevokeSavedDeviceAccess()
    }
}
