/*
 * Reducer that closes the event QR screen and restores the earlier destination.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination

internal object CloseEventQrUpdate : Function1<AppUiState, AppUiState> {
    override fun invoke(current: AppUiState): AppUiState {
        // Returns to the screen shown before the QR. A null, viewer, QR or Modules destination
        // falls back to Home.
        val nextDestination = current.previousDestinationBeforeEventQr
            ?.takeUnless {
                // The same three exclusions are used when closing the viewer and the notification
                // detail, so keep the three lists matched.
                it == AppDestination.ScoreViewer ||
                    it == AppDestination.EventQr ||
                    it == AppDestination.Modules
            }
            ?: AppDestination.Home
        // previousDestinationBeforeEventQr is not reset here.
        return current.copy(selectedDestination = nextDestination, openedEventQrId = null)
    }
}
