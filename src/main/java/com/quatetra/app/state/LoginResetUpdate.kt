/*
 * Starts a login attempt: it sets loading, switches to the login screen, and clears both error
 * messages and any field errors.
 */
package com.quatetra.app.state

internal object LoginResetUpdate : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState {
        return current.copy(
            isLoading = true,
            errorMessage = null,
            workspaceErrorMessage = null,
            authScreen = AuthScreen.Login,
            registrationFieldErrors = emptyMap()
        )
    }
}
