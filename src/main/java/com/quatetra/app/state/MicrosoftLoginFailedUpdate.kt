package com.quatetra.app.state

import com.quatetra.app.R

private class MicrosoftLoginFailedUpdate(
    private val exception: Exception,
    private val model: AppStateViewModel
) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // A null or blank exception message falls back to the localized Microsoft login error
        // text.
        return state.copy(
            isLoginInProgress = false,
            loginError = exception.message?.takeIf { it.isNotBlank() }
                ?: model.text(R.string.app_state_microsoft_login_error)
        )
    }
}
