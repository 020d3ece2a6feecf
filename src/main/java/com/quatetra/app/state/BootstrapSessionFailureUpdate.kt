/*
 * Reducer for a failed bootstrap session. The view model turns the throwable into
 * workspaceErrorMessage, and isInitialStateResolved is set so that a failure still ends the
 * initial wait. errorMessage is left untouched.
 */
package com.quatetra.app.state

internal class BootstrapSessionFailureUpdate(
    private val blocking: Boolean,
    private val viewModel: AppStateViewModel,
    private val throwable: Throwable,
) : Function1<AppUiState, AppUiState> {
    /**
     * On failure, a non-blocking bootstrap over a renderable workspace stays Ready with a message,
     * otherwise Error. Busy flags reset either way.
     */
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(
            gate = if (!blocking && current.canRenderWorkspaceContext) AppGate.Ready else AppGate.Error,
            isLoading = false,
            isWorkspaceRefreshing = false,
            isInitialStateResolved = true,
            workspaceErrorMessage = viewModel.toWorkspaceMessage(throwable),
        )
}
