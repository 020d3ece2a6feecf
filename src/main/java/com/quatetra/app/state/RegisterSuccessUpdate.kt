/*
 * Holds a state transformer applied after a successful registration: it moves the auth screen to
 * the pending step and fills in the email, message and window from the response.
 */
package com.quatetra.app.state

import com.quatetra.app.R
import com.quatetra.app.network.RegisterResponse

import kotlin.collections.emptyMap

internal class RegisterSuccessUpdate(
    private val response: RegisterResponse,
    private val model: AppStateViewModel,
    private val normalizedEmail: String
) : (AppUiState) -> AppUiState {

    override fun invoke(current: AppUiState): AppUiState {
        return current.copy(
            isLoading = false,
            errorMessage = null,
            authScreen = AuthScreen.RegistrationPending,
            registrationEmail = response.email.orEmpty().trim().ifBlank { normalizedEmail },
            registrationMessage = response.message?.takeIf { it.isNotBlank() }
                ?: model.text(R.string.app_state_register_success_message),
            registrationWindowHours = response.verification_window_hours ?: 72,
            registrationFieldErrors = emptyMap()
        )
    }
}
