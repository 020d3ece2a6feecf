/*
 * Builds the state after an unexpected create-choir failure. It clears the loading flags and the
 * general error, and shows the exception message as the workspace error, or a fallback text when
 * that message is null or blank.
 */
package com.quatetra.app.state

import com.quatetra.app.R

internal class CreateChoirErrorUpdate(
    private val exception: Exception,
    private val viewModel: AppStateViewModel
) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState {
        return current.copy(
            isLoading = false,
            isWorkspaceRefreshing = false,
            errorMessage = null,
            workspaceErrorMessage = exception.message?.takeIf { it.isNotBlank() }
                ?: viewModel.text(R.string.app_state_create_choir_error)
        )
    }
}
