package com.quatetra.app.state

private class MicrosoftLoginStartedUpdate(private val sourceScreen: AuthScreen) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // Clears earlier login errors, messages and field errors so stale feedback is not shown.
        return state.copy(
            isLoginInProgress = true,
            loginError = null,
            loginMessage = null,
            authScreen = sourceScreen,
            fieldErrors = emptyMap()
        )
    }
}
