package com.quatetra.app.state

private class MicrosoftLoginMessageUpdate(private val safeMessage: String) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // Ends the attempt and shows safeMessage as loginError; loginMessage is left unchanged.
        return state.copy(isLoginInProgress = false, loginError = safeMessage)
    }
}
