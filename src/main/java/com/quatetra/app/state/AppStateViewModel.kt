package com.quatetra.app.state

import android.util.Log
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.LoginRequest
import com.quatetra.app.network.RegisterRequest
import com.quatetra.app.push.PushRegistrationManager
import com.quatetra.app.session.CredentialStore
import com.quatetra.app.session.SavedCredentials
import com.quatetra.app.session.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class AppStateViewModel(
    private val sessionManager: SessionManager,
    private val credentialStore: CredentialStore
) : ViewModel() {

    private val _uiState = MutableStateFlow(createInitialState(sessionManager))
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    @Volatile
    private var bootstrapAuthorizationAttempted = false
    private var choirRecoveryJob: Job? = null
    @Volatile
    private var isLazyProfileRefreshInFlight = false
    @Volatile
    private var isRecoveringWorkspace = false
    private var lastProcessedVerificationToken: String? = null
    private var lastWorkspaceForegroundRefreshAt = 0L
    private var workspaceJob: Job? = null

    /**
     * Strings resolve through the application context, so they do not depend on any Activity being
     * alive.
     */
    private fun text(@StringRes resId: Int, vararg args: Any?): String =
        sessionManager.applicationContext().getString(resId, *args)

    init {
        // These callbacks live on the shared ApiClient, so assigning them here routes
        // session-expiry and forbidden-choir events to this view model and replaces whatever
        // handlers were set before.
        ApiClient.sessionExpiredCallback = {
            handleSessionExpired()
        }
        ApiClient.forbiddenChoirContextCallback = { event ->
            handleForbiddenChoirContext(event)
        }

        // A token that is blank after trimming counts as logged out, and only the trimmed value is
        // handed to ApiClient and push registration.
        val sessionToken = _uiState.value.accessToken.trim()

        Log.d(
            "AppState",
            "startup_session_check | hasToken=${yesNo(sessionToken.isNotBlank())} | willShowExpired=no"
        )

        if (sessionToken.isNotBlank()) {
            ApiClient.token = sessionToken
            PushRegistrationManager.onAuthAvailable(sessionToken)
        } else {
            sessionManager.clearWorkspaceSnapshot()
            ApiClient.clearSession()
            // hasCompletedStartupCheck is set here so the login gate shows at once without waiting
            // for a session bootstrap.
            _uiState.value = _uiState.value.copy(
                isLoggedIn = false,
                accessToken = "",
                gate = AppGate.Login,
                isLoading = false,
                isRegistering = false,
                hasCompletedStartupCheck = true,
                authError = null,
                authInfoMessage = null,
                registerError = null,
                registerFieldErrors = null,
                initialBootstrapMessage = null,
                authScreen = AuthScreen.Login
            ).normalized()
            Log.d("AppState", "auth_error_cleared_for_clean_start")
        }

        // This reads the state after the reset above, so a blank token never starts a bootstrap.
        if (_uiState.value.isLoggedIn) {
            // Startup never prompts for authorization or refreshes the profile. The workspace is
            // rendered only when the restored state cannot already render a workspace context.
            val shouldRenderWorkspaceImmediately = !_uiState.value.canRenderWorkspaceContext
            bootstrapSession(
                allowAuthorization = false,
                renderWorkspace = shouldRenderWorkspaceImmediately,
                refreshProfile = false
            )
        }
    }

    fun login(email: String, password: String, allowCredentialPrompt: Boolean = true) {
        viewModelScope.launch {
            updateState { state ->
                state.markLoginInProgress()
            }
            try {
                // The email is trimmed and lowercased the same way in register, so saved
                // credentials and the prefilled login email match what the server received. The
                // password is sent exactly as typed.
                val normalizedEmail = email.trim().lowercase()
                val request = LoginRequest(
                    normalizedEmail,
                    password,
                    ApiClient.getOrCreateDeviceId()
                )
                val response = ApiClient.apiService.login(request)
                val promptCredentials = if (allowCredentialPrompt) {
                    SavedCredentials(email = normalizedEmail, password = password)
                } else {
                    null
                }

                persistAuthenticatedSession(
                    response = response,
                    credentialPrompt = promptCredentials,
                    promptChoirSelection = false
                )
            } catch (error: Exception) {
                // A message from the backend body takes precedence, and status-code texts are used
                // only when none is found.
                val errorMessage = when (error) {
                    is HttpException -> {
                        extractBackendMessageFromException(error)
                            ?: when (error.code()) {
                                401 -> text(R.string.app_state_login_invalid_credentials)
                                403 -> text(R.string.app_state_login_access_denied)
                                404 -> text(R.string.app_state_login_service_missing)
                                else -> text(
                                    R.string.app_state_http_error_template,
                                    error.code(),
                                    text(R.string.app_state_login_http_action)
                                )
                            }
                    }
                    else -> error.message ?: text(R.string.app_state_login_unexpected_error)
                }
                updateState { state ->
                    state.loginFailedWith(errorMessage)
                }
            }
        }
    }

    fun openRegisterScreen() {
        updateState { state ->
            state.showRegisterScreen()
        }
    }

    fun openLoginScreen() {
        updateState { state ->
            state.showLoginScreen()
        }
    }

    fun register(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
        confirmPassword: String,
        acceptTerms: Boolean = true,
        invitationToken: String? = null
    ) {
        viewModelScope.launch {
            updateState { state ->
                state.registerStarted()
            }

            // Terms are checked after registerStarted, so the in-progress state is replaced by the
            // terms error and no request is sent.
            if (!acceptTerms) {
                updateState { state ->
                    state.registerTermsRequired(
                        text(R.string.app_state_register_terms_required)
                    )
                }
                return@launch
            }

            try {
                val normalizedEmail = email.trim().lowercase()
                val request = RegisterRequest(
                    firstName = firstName.trim(),
                    lastName = lastName.trim(),
                    email = normalizedEmail,
                    password = password,
                    passwordConfirmation = confirmPassword,
                    termsAccepted = true,
                    invitationToken = invitationToken?.trim()?.takeIf { it.isNotBlank() }
                )

                val response = ApiClient.apiService.register(request)

                if (response.isSuccessful) {
                    updateState { state ->
                        state.registerSucceeded(
                            message = response.displayMessage?.trim().takeUnless { it.isNullOrBlank() }
                                ?: text(R.string.app_state_register_success_message),
                            prefilledEmail = normalizedEmail
                        )
                    }
                } else {
                    updateState { state ->
                        state.registerRejected(
                            text(R.string.app_state_register_failed)
                        )
                    }
                }
            } catch (error: Exception) {
                val errorMessage = when (error) {
                    is HttpException -> {
                        // The error body is read into a string once and reused by both extractors,
                        // because an OkHttp response body can only be consumed once. A failed read
                        // becomes "", so the status-code messages apply.
                        val body = runCatching { error.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
                        val fieldErrors = extractBackendFieldErrors(body)
                        (extractBackendMessage(body)
                            ?: when (error.code()) {
                                401 -> text(R.string.app_state_register_failed)
                                409 -> text(R.string.app_state_register_email_exists)
                                422 -> text(R.string.app_state_register_check_fields)
                                else -> text(
                                    R.string.app_state_http_error_template,
                                    error.code(),
                                    text(R.string.app_state_register_http_action)
                                )
                            }).let { message ->
                                updateState { state ->
                                    state.registerHttpError(
                                        message = message,
                                        fieldErrors = fieldErrors,
                                        logMessage = "register_http_error | code=${error.code()}"
                                    )
                                }
                                // Returning here skips registerUnexpectedError, so an HTTP failure
                                // keeps its field errors instead of being reported as an
                                // unexpected error.
                                return@launch
                            }
                    }
                    else -> error.message ?: text(R.string.app_state_register_create_error)
                }

                updateState { state ->
                    state.registerUnexpectedError(errorMessage)
                }
            }
        }
    }

}
