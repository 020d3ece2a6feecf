package com.quatetra.app.state

private object OpenLoginScreenUpdate : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // Clears earlier feedback but leaves isLoginInProgress as it is.
        return state.copy(
            loginError = null,
            loginMessage = null,
            authScreen = AuthScreen.Login,
            fieldErrors = emptyMap()
        )
    }
}
