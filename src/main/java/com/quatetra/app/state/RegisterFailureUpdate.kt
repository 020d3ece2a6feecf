/*
 * Holds a state transformer applied after a failed registration: it stops loading, sets an error
 * message and clears the per-field errors.
 */
package com.quatetra.app.state

import com.quatetra.app.R

import kotlin.collections.emptyMap

internal class RegisterFailureUpdate(
    private val exception: Exception,
    private val model: AppStateViewModel
) : (AppUiState) -> AppUiState {

    override fun invoke(current: AppUiState): AppUiState {
        return current.copy(
            isLoading = false,
            errorMessage = exception.message?.takeIf { it.isNotBlank() }
                ?: model.text(R.string.app_state_register_create_error),
            registrationFieldErrors = emptyMap()
        )
    }
}
