/*
 * Hides the agenda lock dialog and then runs the plans callback, so the dialog state is cleared
 * before that callback runs.
 */
package com.quatetra.app.navigation

import androidx.compose.runtime.MutableState

internal class MobileShellAgendaLockPlansAction(
    private val onOpenPlans: () -> Unit,
    private val showCentralAgendaLockDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCentralAgendaLockDialog.value = false
        onOpenPlans()
    }
}
