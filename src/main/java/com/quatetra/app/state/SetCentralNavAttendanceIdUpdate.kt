/*
 * Stores the given attendance event id. Passing null has the same effect as
 * ResetCentralNavAttendanceUpdate.
 */
package com.quatetra.app.state

internal class SetCentralNavAttendanceIdUpdate(private val id: Int?) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState) =
        current.copy(
            centralNavAttendanceEventId = id,
        )
}
