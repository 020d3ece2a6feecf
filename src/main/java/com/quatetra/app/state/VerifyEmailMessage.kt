package com.quatetra.app.state

/**
 * Ends verification loading and shows the message as the error message.
 */
internal class VerifyEmailMessage(
    private val message: String,
) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(
            isLoading = false,
            errorMessage = message,
        )
}
