/*
 * Ends a Google login attempt by stopping the loading state and showing the exception's message,
 * or the Google login error string when that message is null or blank.
 */
package com.quatetra.app.state

import com.quatetra.app.R

internal class GoogleLoginFailedUpdate(
    private val exception: Exception,
    private val model: AppStateViewModel
) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        return state.copy(
            isLoading = false,
            errorMessage = exception.message?.takeIf { it.isNotBlank() } ?: model.text(R.string.app_state_google_login_error)
        )
    }
}
