/*
 * Shows the EventQr screen without touching the back stack. It records the destination that was
 * selected before it, so that destination can be returned to later.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination

internal class OpenEventQrUpdate(private val eventId: Int) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // Non-positive ids mean no specific event.
        val resolvedEventId = eventId.takeIf { it > 0 }
        // Example: opening from Home with id 0 stores a null event id and Home as the previous
        // destination.
        return state.copy(
            selectedDestination = AppDestination.EventQr,
            openedEventQrId = resolvedEventId,
            previousDestinationBeforeEventQr = state.selectedDestination
        )
    }
}
