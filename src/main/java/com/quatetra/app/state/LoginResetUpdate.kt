package com.quatetra.app.state

internal object LoginResetUpdate : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState {
        // Forces the Login screen and clears earlier errors while the request runs.
        return current.copy(
            isLoading = true,
            authError = null,
            workspaceMessage = null,
            authScreen = AuthScreen.Login,
            fieldErrors = emptyMap()
        )
    }
}
