package com.quatetra.app.state

internal class AppStateViewModelBootstrapSession11(
    private val blocking: Boolean,
) : Function1<AppUiState, AppUiState> {
    /**
     * A non-blocking bootstrap over a renderable workspace keeps the gate and shows refreshing.
     * Otherwise the gate becomes Loading.
     */
    override fun invoke(it: AppUiState): AppUiState =
        it.copy(
            gate = if (!blocking && it.canRenderWorkspaceContext) it.gate else AppGate.Loading,
            isWorkspaceRefreshing = !blocking && it.canRenderWorkspaceContext,
            errorMessage = if (it.gate == AppGate.Login) null else it.errorMessage,
            workspaceErrorMessage = null,
        )
}
