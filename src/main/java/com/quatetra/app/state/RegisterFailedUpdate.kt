/*
 * Ends a failed registration: loading stops, and the general message and per-field errors come
 * from the response.
 */
package com.quatetra.app.state

import com.quatetra.app.R
import com.quatetra.app.network.RegisterResponse

internal class RegisterFailedUpdate(
    private val response: RegisterResponse,
    private val viewModel: AppStateViewModel,
) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState {
        // A null or blank server message falls back to the localized register-failed text.
        val message = response.message?.takeIf { it.isNotBlank() }
            ?: viewModel.text(R.string.app_state_register_failed)
        // A null field_errors value clears earlier field errors instead of keeping them.
        return current.copy(
            isLoading = false,
            errorMessage = message,
            registrationFieldErrors = response.field_errors.orEmpty(),
        )
    }
}
