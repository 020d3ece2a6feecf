package com.quatetra.app.state

/**
 * Shows the auth spinner and clears both messages before verification starts.
 */
internal object VerifyEmailInProgress : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(
            authLoading = true,
            authMessage = null,
            errorMessage = null,
        )
}
