/*
 * Ends email-verification loading and shows the exception's message if non-blank, otherwise the
 * view model's localized fallback text; other fields stay as they are.
 */
package com.quatetra.app.state

import com.quatetra.app.R

internal class VerifyEmailErrorUpdate(
    private val exception: Exception,
    private val model: AppStateViewModel,
) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(
            isLoading = false,
            errorMessage = exception.message?.takeIf(String::isNotBlank)
                ?: model.text(R.string.app_state_verify_email_error),
        )
}
