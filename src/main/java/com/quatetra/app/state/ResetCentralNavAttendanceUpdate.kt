/*
 * Sets centralNavAttendanceEventId back to null and leaves everything else unchanged.
 */
package com.quatetra.app.state

internal object ResetCentralNavAttendanceUpdate : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState) =
        current.copy(
            centralNavAttendanceEventId = null,
        )
}
