/*
 * Reducer for a create-choir request the server refused. Example: a message of "  " is blank and
 * gives the generic text, while "Name taken" is shown as given. errorMessage is always cleared.
 */
package com.quatetra.app.state

import com.quatetra.app.R
import com.quatetra.app.network.ApiMessageResponse

/**
 * Ends both busy flags and shows the response message, or the generic create-choir error when that
 * message is null or blank.
 */
internal class CreateChoirRejectedUpdate(
    private val response: ApiMessageResponse,
    private val viewModel: AppStateViewModel,
) : Function1<AppUiState, AppUiState> {
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(
            isLoading = false,
            isWorkspaceRefreshing = false,
            errorMessage = null,
            workspaceErrorMessage = response.message?.takeIf(String::isNotBlank)
                ?: viewModel.text(R.string.app_state_create_choir_error),
        )
}
