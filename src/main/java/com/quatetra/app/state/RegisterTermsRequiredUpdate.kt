/*
 * Reports that the terms must be accepted and stops loading.
 */
package com.quatetra.app.state

import com.quatetra.app.R

internal class RegisterTermsRequiredUpdate(private val viewModel: AppStateViewModel) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState {
        // The same localized text is both the accept_terms field error and the general message. It
        // replaces any other field errors.
        val msg = viewModel.text(R.string.app_state_register_terms_required)
        return current.copy(
            isLoading = false,
            registrationFieldErrors = mapOf("accept_terms" to msg),
            errorMessage = msg,
        )
    }
}
