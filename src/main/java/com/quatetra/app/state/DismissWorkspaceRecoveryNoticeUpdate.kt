/*
 * Marks the current recovery notice key as dismissed. A null or blank key returns the state
 * unchanged, so nothing is recorded.
 */
package com.quatetra.app.state

internal object DismissWorkspaceRecoveryNoticeUpdate : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState {
        val key = current.workspaceRecoveryNoticeKey ?: return current
        if (key.isBlank()) return current
        return current.copy(
            workspaceRecoveryNoticeDismissedKey = key
        )
    }
}
