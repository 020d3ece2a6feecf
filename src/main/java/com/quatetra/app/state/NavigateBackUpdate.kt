/*
 * Steps back one screen: the last back-stack entry becomes the selected destination and is removed
 * from the stack. Attendance focus and the hub preference survive only when that destination is
 * Attendance. When no destination applies, the same state is returned unchanged.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination

internal object NavigateBackUpdate : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // With an empty back stack, go to Home unless already on Home, ScoreViewer or EventQr.
        val previous = state.navigationBackStack.lastOrNull()
            ?: when (state.selectedDestination) {
                AppDestination.Home,
                AppDestination.ScoreViewer,
                AppDestination.EventQr -> null
                else -> state.selectedDestination
            }
            ?.let { AppDestination.Home }
            ?: return state

        // Example: stack [Biblioteca, Attendance] selects Attendance, leaves [Biblioteca] and
        // keeps the focused event; an empty stack while on Choirs selects Home and clears the
        // focus.
        return state.copy(
            selectedDestination = previous,
            navigationBackStack = if (state.navigationBackStack.isNotEmpty()) {
                state.navigationBackStack.dropLast(1)
            } else {
                emptyList()
            },
            focusedAttendanceEventId = if (previous == AppDestination.Attendance) {
                state.focusedAttendanceEventId
            } else {
                null
            },
            attendancePreferEventHub = if (previous == AppDestination.Attendance) {
                state.attendancePreferEventHub
            } else {
                false
            }
        )
    }
}
