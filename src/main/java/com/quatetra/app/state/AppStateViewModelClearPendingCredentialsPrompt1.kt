package com.quatetra.app.state

/**
 * Clears pending save-password credentials and leaves every other field unchanged.
 */
internal object AppStateViewModelClearPendingCredentialsPrompt1 : Function1<AppUiState, AppUiState> {
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(pendingCredentials = null)
}
