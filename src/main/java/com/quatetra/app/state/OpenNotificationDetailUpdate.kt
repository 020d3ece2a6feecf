/*
 * Opens a notification target on top of the current screen and records where it was opened from.
 * The selected destination and the back stack are left unchanged.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.push.PushNotificationTarget

internal class OpenNotificationDetailUpdate(
    private val origin: AppDestination?,
    private val target: PushNotificationTarget
) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // A null origin falls back to the screen currently selected, so opening a notification
        // from Home records Home.
        val resolvedOrigin = origin ?: state.selectedDestination
        return state.copy(
            openedNotification = target,
            previousDestinationBeforeNotification = resolvedOrigin
        )
    }
}
