/*
 * Creates a choir from the given name and turns every outcome into one state update: a blank name,
 * a rejected reply, an HTTP error or any other exception. When the server accepts the choir, it
 * forces a workspace refresh that navigates home.
 */
package com.quatetra.app.state

import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.CreateChoirRequest
import retrofit2.HttpException

internal suspend fun AppStateViewModel.createChoirCoroutine(name: String) {
    val trimmedName = name.trim()
    if (trimmedName.isBlank()) {
        updateState(CreateChoirNameRequiredUpdate(this))
        return
    }

    updateState(CreateChoirStartUpdate)

    try {
        val response = ApiClient.apiService.createChoir(CreateChoirRequest(name = trimmedName))
        // The choir counts as created if the success flag is true or the status is "created" in
        // any letter case.
        val created = response.success == true ||
            response.status.equals("created", ignoreCase = true)
        if (!created) {
            updateState(CreateChoirRejectedUpdate(response, this))
            return
        }
        refreshWorkspace(
            force = true,
            navigateHomeAfterReady = true
        )
    } catch (exception: HttpException) {
        // If reading the error body throws, the raw text is empty and the parsing below still
        // runs.
        val raw = runCatching { exception.response()?.errorBody()?.string().orEmpty() }.getOrNull().orEmpty()
        val fieldErrors = extractBackendFieldErrors(raw)
        // A message from the backend takes priority; otherwise the status code picks the text. For
        // example, 500 fills the template with 500 and the action label.
        val message = extractBackendMessage(raw) ?: when (exception.code()) {
            403 -> text(R.string.app_state_create_choir_forbidden)
            409 -> text(R.string.app_state_create_choir_duplicate)
            404 -> text(R.string.app_state_create_choir_service_missing)
            422 -> text(R.string.app_state_create_choir_check_name)
            else -> text(
                R.string.app_state_http_error_template,
                exception.code(),
                text(R.string.app_state_create_choir_http_action)
            )
        }
        updateState(CreateChoirHttpErrorUpdate(fieldErrors, message, exception, this))
    } catch (exception: Exception) {
        updateState(CreateChoirErrorUpdate(exception, this))
    }
}
