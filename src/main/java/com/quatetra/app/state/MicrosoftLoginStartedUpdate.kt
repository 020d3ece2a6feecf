package com.quatetra.app.state

internal class MicrosoftLoginStartedUpdate(private val sourceScreen: AuthScreen) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // Clears earlier login errors and field errors so stale feedback is not shown.
        return state.copy(
            isLoading = true,
            errorMessage = null,
            authScreen = sourceScreen,
            registrationFieldErrors = emptyMap()
        )
    }
}
