/*
 * Hides the attendance lock dialog and then runs the plans callback, so the dialog state is
 * cleared before that callback runs.
 */
package com.quatetra.app.navigation

import androidx.compose.runtime.MutableState

internal class MobileShellAttendanceLockPlansAction(
    private val onOpenPlans: () -> Unit,
    private val showCentralAttendanceLockDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCentralAttendanceLockDialog.value = false
        onOpenPlans()
    }
}
