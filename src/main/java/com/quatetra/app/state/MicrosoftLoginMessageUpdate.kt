package com.quatetra.app.state

internal class MicrosoftLoginMessageUpdate(private val safeMessage: String) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // Ends the attempt and shows safeMessage as the error message.
        return state.copy(isLoading = false, errorMessage = safeMessage)
    }
}
