package com.quatetra.app.state

internal object OpenLoginScreenUpdate : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // Clears earlier feedback but leaves isLoading as it is.
        return state.copy(
            errorMessage = null,
            authScreen = AuthScreen.Login,
            registrationFieldErrors = emptyMap()
        )
    }
}
