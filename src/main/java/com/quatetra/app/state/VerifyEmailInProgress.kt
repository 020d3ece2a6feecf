package com.quatetra.app.state

/**
 * Shows the auth spinner and clears the message before verification starts.
 */
internal object VerifyEmailInProgress : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(
            isLoading = true,
            errorMessage = null,
        )
}
