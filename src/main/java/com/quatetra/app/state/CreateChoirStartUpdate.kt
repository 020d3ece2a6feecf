/*
 * Reducer for the start of a create-choir submit. CreateChoirNameRequiredUpdate and
 * CreateChoirRejectedUpdate lower the same two flags.
 */
package com.quatetra.app.state

import kotlin.collections.emptyMap

/**
 * Start of a create-choir submit: raises both busy flags and clears earlier errors and field
 * errors.
 */
internal object CreateChoirStartUpdate : Function1<AppUiState, AppUiState> {
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(
            isLoading = true,
            isWorkspaceRefreshing = true,
            errorMessage = null,
            workspaceErrorMessage = null,
            registrationFieldErrors = emptyMap(),
        )
}
