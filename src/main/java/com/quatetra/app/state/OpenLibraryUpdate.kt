/*
 * Opens Biblioteca by pushing it onto the back stack and clearing the attendance focus and hub
 * preference; every other field is left unchanged.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination

internal object OpenLibraryUpdate : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        return state.copy(
            selectedDestination = AppDestination.Biblioteca,
            navigationBackStack = state.pushDestination(AppDestination.Biblioteca),
            focusedAttendanceEventId = null,
            attendancePreferEventHub = false
        )
    }
}
