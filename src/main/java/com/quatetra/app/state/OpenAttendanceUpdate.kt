/*
 * Opens Attendance for one event by pushing Attendance onto the back stack and replacing the
 * focused event id and hub preference with the given values; a null event leaves no event focused.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination

internal class OpenAttendanceUpdate(
    private val resolvedEvent: Int?,
    private val useEventHub: Boolean
) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        return state.copy(
            selectedDestination = AppDestination.Attendance,
            navigationBackStack = state.pushDestination(AppDestination.Attendance),
            focusedAttendanceEventId = resolvedEvent,
            attendancePreferEventHub = useEventHub
        )
    }
}
