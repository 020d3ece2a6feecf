/*
 * Overwrites the central navigation attendance event id; passing null clears it.
 */
package com.quatetra.app.state

internal class SyncCentralNavAttendanceEventId(
    private val eventId: Int?,
) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(centralNavAttendanceEventId = eventId)
}
