/*
 * Opens Repertorio on its MEZCLA section by pushing Repertorio onto the back stack. It also clears
 * the focused attendance event and resets the hub preference to false.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.screens.RepertorioSection

internal object OpenAudioUpdate : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        return state.copy(
            selectedDestination = AppDestination.Repertorio,
            navigationBackStack = state.pushDestination(AppDestination.Repertorio),
            focusedAttendanceEventId = null,
            attendancePreferEventHub = false,
            repertorioSection = RepertorioSection.MEZCLA
        )
    }
}
