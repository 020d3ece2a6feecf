/*
 * Returns a copy of the state, so calling it when no credentials are pending yields an equal
 * state.
 */
package com.quatetra.app.state

/**
 * Clears pending save-password credentials and leaves every other field unchanged.
 */
internal object ClearPendingCredentialsPromptUpdate : Function1<AppUiState, AppUiState> {
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(pendingCredentials = null)
}
