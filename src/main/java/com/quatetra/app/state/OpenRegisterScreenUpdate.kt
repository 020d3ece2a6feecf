/*
 * Switches the auth screen to Register and clears both field errors and the error message.
 */
package com.quatetra.app.state

internal object OpenRegisterScreenUpdate : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState) =
        current.copy(authScreen = AuthScreen.Register, registrationFieldErrors = emptyMap(), errorMessage = null)
}
