package com.quatetra.app.state

/**
 * On the failure path of a switch, pendingChoirId returns to 0 and the workspace error replaces
 * any earlier message.
 */
internal class SwitchChoirFailureUpdate(
    private val model: AppStateViewModel,
    private val throwable: Throwable,
    private val previousState: AppUiState,
) : (AppUiState) -> AppUiState {
    // Restores the state captured before the switch, ignoring the current one.
    override fun invoke(current: AppUiState): AppUiState =
        previousState.copy(
            isWorkspaceRefreshing = false,
            pendingChoirId = 0,
            errorMessage = model.toWorkspaceMessage(throwable),
        )
}
