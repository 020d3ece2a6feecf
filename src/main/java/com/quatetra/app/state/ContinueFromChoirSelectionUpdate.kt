/*
 * Reducer that leaves choir selection. It does not touch the choir list, the active choir or
 * isLoading, so the workspace opens with whatever choir the state already holds.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination
import kotlin.collections.emptyList

/**
 * Enters Ready on Home with an empty back stack, marks the workspace loaded and clears any
 * message.
 */
internal object ContinueFromChoirSelectionUpdate : Function1<AppUiState, AppUiState> {
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(
            gate = AppGate.Ready,
            selectedDestination = AppDestination.Home,
            navigationBackStack = emptyList(),
            isInitialStateResolved = true,
            workspaceErrorMessage = null,
        )
}
