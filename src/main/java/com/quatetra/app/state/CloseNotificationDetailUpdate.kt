/*
 * Reducer that closes a notification detail and returns to the earlier screen.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination

internal object CloseNotificationDetailUpdate : Function1<AppUiState, AppUiState> {
    override fun invoke(current: AppUiState): AppUiState {
        // Returns to the screen shown before the notification. A null, viewer, QR or Modules
        // destination falls back to Home instead.
        val nextDestination = current.previousDestinationBeforeNotification
            ?.takeUnless {
                // Example: a saved EventQr destination gives Home, while any other non-null
                // destination is restored as it is.
                it == AppDestination.ScoreViewer ||
                    it == AppDestination.EventQr ||
                    it == AppDestination.Modules
            }
            ?: AppDestination.Home
        // Only openedNotification is cleared, and the saved previous destination stays.
        return current.copy(selectedDestination = nextDestination, openedNotification = null)
    }
}
