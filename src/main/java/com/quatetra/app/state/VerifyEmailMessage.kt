package com.quatetra.app.state

/**
 * Ends verification loading and leaves errorMessage as it was.
 */
internal class VerifyEmailMessage(
    private val message: String,
) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(
            authLoading = false,
            authMessage = message,
        )
}
