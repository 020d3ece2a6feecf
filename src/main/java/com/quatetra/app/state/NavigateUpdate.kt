/*
 * Moves forward to a destination the caller has already resolved: Home resets the back stack, and
 * any other destination is pushed onto it through pushDestination.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination

internal class NavigateUpdate(
    private val resolvedDestination: AppDestination
) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        return state.copy(
            selectedDestination = resolvedDestination,
            navigationBackStack = if (resolvedDestination == AppDestination.Home) {
                emptyList()
            } else {
                state.pushDestination(resolvedDestination)
            },
            focusedAttendanceEventId = if (resolvedDestination == AppDestination.Attendance) {
                state.focusedAttendanceEventId
            } else {
                null
            },
            attendancePreferEventHub = if (resolvedDestination == AppDestination.Attendance) {
                state.attendancePreferEventHub
            } else {
                false
            }
        )
    }
}
