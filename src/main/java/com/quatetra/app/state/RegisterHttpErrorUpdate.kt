/*
 * Reducer for a failed registration request that builds the field-error map shown on the form.
 */
package com.quatetra.app.state

import com.quatetra.app.R

import kotlin.collections.emptyMap

import retrofit2.HttpException

/**
 * Field errors from the server are kept as given. The e-mail error is added only when the server
 * sent none and the status is 409.
 */
internal class RegisterHttpErrorUpdate(
    private val message: String?,
    private var fieldErrors: Map<String, String>,
    private val exception: HttpException,
    private val model: AppStateViewModel
) : (AppUiState) -> AppUiState {

    override fun invoke(current: AppUiState): AppUiState {
        // Without server field errors, a 409 means the e-mail is already registered.
        if (fieldErrors.isEmpty() && exception.response()?.code() == 409) {
            // Example: no field errors and status 409 give a map with the key "email". No field
            // errors and status 422, or a null response, leave the map empty. fieldErrors is a
            // var, so this replacement stays on the instance.
            fieldErrors = mapOf("email" to model.text(R.string.app_state_register_email_exists))
        } else if (fieldErrors.isEmpty()) {
            fieldErrors = emptyMap()
        }
        // The message is passed through even when null, which clears any earlier error text.
        return current.copy(
            isLoading = false,
            errorMessage = message,
            registrationFieldErrors = fieldErrors
        )
    }
}
