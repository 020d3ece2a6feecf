/*
 * Reducer for the start of a bootstrap session. It uses the same blocking-and-renderable test as
 * BootstrapSessionFailureUpdate, so a non-blocking refresh over a renderable workspace shows
 * neither Loading nor, while still renderable, Error.
 */
package com.quatetra.app.state

internal class BootstrapSessionStartUpdate(
    private val blocking: Boolean,
) : Function1<AppUiState, AppUiState> {
    /**
     * A non-blocking bootstrap over a renderable workspace keeps the gate and shows refreshing.
     * Otherwise the gate becomes Loading.
     */
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(
            gate = if (!blocking && current.canRenderWorkspaceContext) current.gate else AppGate.Loading,
            isWorkspaceRefreshing = !blocking && current.canRenderWorkspaceContext,
            errorMessage = if (current.gate == AppGate.Login) null else current.errorMessage,
            workspaceErrorMessage = null,
        )
}
