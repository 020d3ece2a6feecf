/*
 * Hides the attendance lock dialog by writing false to its state; a call while it is hidden
 * changes nothing.
 */
package com.quatetra.app.navigation

import androidx.compose.runtime.MutableState

internal class MobileShellAttendanceLockDismissAction(
    private val showCentralAttendanceLockDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCentralAttendanceLockDialog.value = false
    }
}
