/*
 * Ends a Google sign-in attempt by clearing the loading flag and showing the given message as the
 * general error.
 */
package com.quatetra.app.state

internal class GoogleLoginErrorUpdate(
    private val message: String
) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState {
        return current.copy(
            isLoading = false,
            errorMessage = message
        )
    }
}
