/*
 * Reducer for a create-choir submit with no name. Both busy flags drop and errorMessage is
 * cleared, so the localized text from the view model is the only message left.
 */
package com.quatetra.app.state

import com.quatetra.app.R

/**
 * Used when the choir name is missing: ends submission and shows the name-required message.
 */
internal class CreateChoirNameRequiredUpdate(
    private val viewModel: AppStateViewModel,
) : Function1<AppUiState, AppUiState> {
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(
            isLoading = false,
            isWorkspaceRefreshing = false,
            errorMessage = null,
            workspaceErrorMessage = viewModel.text(R.string.app_state_create_choir_name_required),
        )
}
