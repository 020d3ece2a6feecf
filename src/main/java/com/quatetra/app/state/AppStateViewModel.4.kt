package com.quatetra.app.state

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatetra.app.R
import com.quatetra.app.network.ActiveChoirRequest
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.GoogleLoginRequest
import com.quatetra.app.network.MicrosoftLoginRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class AppStateViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(AppUiState())
    private var workspaceJob: Job? = null

    fun switchChoir(
        choirId: Int,
        navigateHomeAfterReady: Boolean = false
    ) {
        val currentState = _uiState.value
        val targetChoir = currentState.choirs.firstOrNull { it.resolvedId() == choirId }

        // Nothing to do when the choir is already pending, or already active with a ready workspace.
        if (choirId <= 0 || currentState.pendingChoirId == choirId) return
        if (
            currentState.activeChoirId == choirId &&
            currentState.gate == AppGate.Ready &&
            !currentState.isWorkspaceRefreshing
        ) {
            return
        }
        // Cancelling the previous switch means only the most recent choir request can apply its
        // result, even when the user taps several choirs quickly.
        workspaceJob?.cancel()
        workspaceJob = viewModelScope.launch {
            // The target is shown before any network call; targetChoir is null when the id is not
            // in the loaded choir list, and the id is passed separately for that case.
            updateState { it.applyChoirSwitchTarget(targetChoir, choirId) }

            runCatching {
                // The server must record the active choir first, so the state resolved next
                // already reflects it.
                ApiClient.apiService.setActiveChoir(
                    ActiveChoirRequest(choirId = choirId)
                )
                resolveAppState(
                    promptSelection = false,
                    preferredChoirId = choirId
                )
            }.onSuccess { bootstrap ->
                applyResolvedPayload(
                    bootstrap,
                    navigateHomeAfterReady,
                    false,
                    false,
                    choirId
                )
            }.onFailure { error ->
                updateState { currentState.applyChoirSwitchFailure(error.toUserMessage()) }
            }
        }
    }

    suspend fun loginWithGoogle(
        idToken: String,
        sourceScreen: AuthScreen = AuthScreen.Login
    ) {
        android.util.Log.d("AppState", "google_login_started")

        // The identity is cleared before the token is checked, so even a rejected blank token
        // leaves the user signed out with an error.
        updateState { state ->
            state.copyForAuthAttempt(
                clearIdentity = true,
                loginFromScreen = sourceScreen,
                errorMessage = null
            )
        }

        // Trimming makes a whitespace-only token count as blank and keeps stray spaces out of the
        // backend request.
        val normalizedIdToken = idToken.trim()
        val unexpectedAuthFailureMessage = text(R.string.app_navigation_google_sign_in_error)

        if (normalizedIdToken.isBlank()) {
            android.util.Log.e("AppState", "google_login_error: id_token_missing")
            updateState { state ->
                state.copy(
                    isLoading = false,
                    errorMessage = text(R.string.app_navigation_google_credential_error)
                )
            }
            return
        }

        try {
            android.util.Log.d("AppState", "google_login_backend_exchange_started")
            val response = ApiClient.apiService.googleLogin(
                GoogleLoginRequest(
                    idToken = normalizedIdToken,
                    deviceId = ApiClient.getOrCreateDeviceId()
                )
            )
            android.util.Log.d("AppState", "google_login_response_received")
            android.util.Log.d("MF_GOOGLE", "MF_GOOGLE Backend google-login success")
            persistAuthenticatedSession(response, null, false)
            android.util.Log.d("AppState", "google_login_success")
        } catch (httpException: HttpException) {
            // If the error body cannot be read, the failure is swallowed so the status-code
            // fallback below still produces a message.
            val errorBody = runCatching {
                httpException.response()?.errorBody()?.string()
            }.getOrNull().orEmpty()
            val backendMessage = extractBackendMessage(errorBody)
            // A message from the backend takes precedence; otherwise the status picks the text, so
            // a 403 with no body shows the access-denied string.
            val requestFailureEffectiveMessage = backendMessage ?: when (httpException.code()) {
                401 -> text(R.string.app_state_google_validate_account_error)
                403 -> text(R.string.app_state_login_access_denied)
                404 -> text(R.string.app_state_google_service_missing)
                else -> unexpectedAuthFailureMessage
            }

            android.util.Log.e(
                "AppState",
                "google_login_error: http_${httpException.code()}${backendMessage?.let { " | message=$it" }.orEmpty()}",
                httpException
            )
            android.util.Log.e(
                "MF_GOOGLE",
                "MF_GOOGLE Backend google-login error: HTTP ${httpException.code()} | ${backendMessage.orEmpty()}"
            )
            // The Google error shown includes the status, for example "HTTP 401: " followed by the
            // message.
            updateState { state -> state.copyForGoogleFailure("HTTP ${httpException.code()}: $requestFailureEffectiveMessage") }
        } catch (throwable: Exception) {
            android.util.Log.e(
                "AppState",
                "google_login_error: ${throwable.javaClass.simpleName}",
                throwable
            )
            android.util.Log.e(
                "MF_GOOGLE",
                "MF_GOOGLE Backend google-login error: ${throwable.javaClass.simpleName} | ${throwable.message}"
            )
            updateState { state ->
                state.copyForGoogleFailure("${unexpectedAuthFailureMessage} [${throwable.javaClass.simpleName}]")
            }
        }
    }

    suspend fun loginWithMicrosoft(
        idToken: String,
        nonce: String,
        sourceScreen: AuthScreen = AuthScreen.Login
    ) {
        val unexpectedAuthFailureMessage = text(R.string.app_navigation_microsoft_sign_in_error)

        updateState { state ->
            state.copyForAuthAttempt(
                clearIdentity = true,
                loginFromScreen = sourceScreen,
                errorMessage = null
            )
        }

        val normalizedIdToken = idToken.trim()
        val normalizedNonce = nonce.trim()

        // Both the token and the nonce are required; either one missing fails without calling the
        // backend.
        if (normalizedIdToken.isBlank() || normalizedNonce.isBlank()) {
            updateState { state ->
                state.copy(
                    isLoading = false,
                    errorMessage = text(R.string.app_navigation_microsoft_credential_error)
                )
            }
            return
        }

        try {
            val response = ApiClient.apiService.microsoftLogin(
                MicrosoftLoginRequest(
                    idToken = normalizedIdToken,
                    nonce = normalizedNonce,
                    deviceId = ApiClient.getOrCreateDeviceId()
                )
            )
            persistAuthenticatedSession(response, null, false)
        } catch (httpException: HttpException) {
            val errorBody = runCatching {
                httpException.response()?.errorBody()?.string()
            }.getOrNull().orEmpty()
            val backendMessage = extractBackendMessage(errorBody)
            val requestFailureEffectiveMessage = backendMessage ?: when (httpException.code()) {
                401 -> text(R.string.app_state_microsoft_validate_account_error)
                403 -> text(R.string.app_state_login_access_denied)
                404 -> text(R.string.app_state_microsoft_service_missing)
                else -> unexpectedAuthFailureMessage
            }

            // The message is cut to 120 characters to keep the log line bounded.
            Log.w(
                "MF_MICROSOFT",
                "Microsoft backend rejected token | http=${httpException.code()} | message=${requestFailureEffectiveMessage.take(120)}"
            )
            // Unlike the Google path, the Microsoft error shown carries no HTTP status prefix.
            updateState { state -> state.copyForMicrosoftFailure(requestFailureEffectiveMessage) }
        } catch (throwable: Exception) {
            Log.e("MF_MICROSOFT", "Microsoft login failed unexpectedly: ${throwable.message}", throwable)
            updateState { state ->
                state.copyForMicrosoftFailure("${unexpectedAuthFailureMessage} [${throwable.javaClass.simpleName}]")
            }
        }
    }

    /**
     * Only the selection message is cleared; the gate and the active choir stay unchanged.
     */
    fun continueFromChoirSelection() {
        updateState { it.copy(choirSelectionMessage = null) }
    }

}
