/*
 * Builds the state after an HTTP failure while creating a choir. It shows the given message as the
 * workspace error and clears both loading flags and the general error.
 */
package com.quatetra.app.state

import com.quatetra.app.R
import kotlin.collections.mapOf
import retrofit2.HttpException

internal class CreateChoirHttpErrorUpdate(
    private val fieldErrors: Map<String, String>,
    private val message: String,
    private val exception: HttpException,
    private val viewModel: AppStateViewModel
) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState {
        return current.copy(
            isLoading = false,
            isWorkspaceRefreshing = false,
            errorMessage = null,
            workspaceErrorMessage = message,
            registrationFieldErrors = fieldErrors.ifEmpty {
                // The name field is marked with the name-required text only when the backend sent
                // no field errors and the status is 422.
                if (exception.response()?.code() == 422) {
                    mapOf(
                        "name" to viewModel.text(R.string.app_state_create_choir_name_required)
                    )
                } else {
                    emptyMap()
                }
            }
        )
    }
}
