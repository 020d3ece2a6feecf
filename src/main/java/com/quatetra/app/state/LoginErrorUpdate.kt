/*
 * Ends a login attempt after an unexpected exception. It clears loading and shows the exception
 * message, or a fallback text when that message is null or blank.
 */
package com.quatetra.app.state

import com.quatetra.app.R

internal class LoginErrorUpdate(
    private val exception: Exception,
    private val viewModel: AppStateViewModel
) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState {
        return current.copy(
            isLoading = false,
            errorMessage = exception.message?.takeIf { it.isNotBlank() }
                ?: viewModel.text(R.string.app_state_login_unexpected_error)
        )
    }
}
