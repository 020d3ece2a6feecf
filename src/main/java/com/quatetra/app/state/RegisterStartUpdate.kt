/*
 * Starts a registration request by setting loading and clearing all earlier errors.
 */
package com.quatetra.app.state

internal object RegisterStartUpdate : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState) = current.copy(
        isLoading = true,
        errorMessage = null,
        registrationFieldErrors = emptyMap(),
    )
}
