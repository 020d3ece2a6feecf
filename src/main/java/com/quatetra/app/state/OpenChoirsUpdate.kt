/*
 * Switches to Choirs and dismisses any opened notification, without touching the back stack.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination

internal object OpenChoirsUpdate : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        return state.copy(selectedDestination = AppDestination.Choirs, openedNotification = null)
    }
}
