/*
 * Builds the state after a forbidden choir context fails. It ends loading, marks the initial state
 * as resolved, clears the active choir and shows the failure as a workspace error.
 */
package com.quatetra.app.state

internal class ForbiddenChoirContextErrorUpdate(
    private val viewModel: AppStateViewModel,
    private val throwable: Throwable
) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        return state.copy(
            isLoading = false,
            isWorkspaceRefreshing = false,
            isInitialStateResolved = true,
            activeChoirId = 0,
            activeChoir = null,
            gate = if (state.canRenderWorkspaceContext) AppGate.Ready else AppGate.Error,
            workspaceErrorMessage = viewModel.toWorkspaceMessage(throwable)
        )
    }
}
