/*
 * Stops loading and sets errorMessage from a login response.
 */
package com.quatetra.app.state

import com.quatetra.app.R
import com.quatetra.app.network.LoginResponse

internal class PersistAuthenticatedSessionMessageUpdate(
    private val response: LoginResponse,
    private val viewModel: AppStateViewModel,
) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState {
        // Takes the first non-blank value among message, error and the localized fallback. For
        // example, a blank message with error "x" gives "x".
        val message = response.message?.takeIf { it.isNotBlank() }
            ?: response.error?.takeIf { it.isNotBlank() }
            ?: viewModel.text(R.string.app_state_auth_complete_error)
        return current.copy(isLoading = false, errorMessage = message)
    }
}
