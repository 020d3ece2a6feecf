/*
 * Starts a Google sign-in by setting loading and clearing both error messages and all field
 * errors. The auth screen stays on the one the sign-in began from.
 */
package com.quatetra.app.state

internal class GoogleLoginStartUpdate(
    private val sourceScreen: AuthScreen
) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState {
        return current.copy(
            isLoading = true,
            errorMessage = null,
            workspaceErrorMessage = null,
            authScreen = sourceScreen,
            registrationFieldErrors = emptyMap()
        )
    }
}
