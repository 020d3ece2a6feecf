/*
 * Hides the agenda lock dialog by writing false to its state; a call while it is hidden changes
 * nothing.
 */
package com.quatetra.app.navigation

import androidx.compose.runtime.MutableState

internal class MobileShellAgendaLockDismissAction(
    private val showCentralAgendaLockDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCentralAgendaLockDialog.value = false
    }
}
