/*
 * Marks the workspace as refreshing, clears the active choir and both error messages, and leaves
 * the loading flag as it was.
 */
package com.quatetra.app.state

internal object ForbiddenChoirContextResetUpdate : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        return state.copy(
            isWorkspaceRefreshing = true,
            activeChoirId = 0,
            activeChoir = null,
            errorMessage = null,
            workspaceErrorMessage = null
        )
    }
}
