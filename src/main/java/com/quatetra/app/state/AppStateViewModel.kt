/*
 * Holds the app's single UI state for sign-in, the choir workspace and navigation, and changes it
 * mostly through updateState, which normalizes each new AppUiState. The four sign-in paths
 * (password, email verification, Google, Microsoft) all end in persistAuthenticatedSession, which
 * saves the session and starts bootstrapSession. The bootstrap calls resolveAppState to merge the
 * server's choir response, the cached workspace snapshot and the in-memory state into a
 * BootstrapPayload. applyResolvedPayload then picks the gate and active choir, may activate that
 * choir on the server, and persists the session and snapshot. Bootstraps and choir switches share
 * the workspaceJob slot, so a new one cancels the previous one, while a 403 recovery runs in
 * choirRecoveryJob; clearLocalSession cancels both and resets every flag.
 */
package com.quatetra.app.state

import android.util.Log
import androidx.annotation.StringRes
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatetra.app.R
import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.network.ActiveChoirRequest
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.CapabilityData
import com.quatetra.app.network.Choir
import com.quatetra.app.network.ChoirInviteResponse
import com.quatetra.app.network.ChoirPermissions
import com.quatetra.app.network.ChoirResponse
import com.quatetra.app.network.Forbidden403Telemetry
import com.quatetra.app.network.ForbiddenApiEvent
import com.quatetra.app.network.GoogleLoginRequest
import com.quatetra.app.network.LoginRequest
import com.quatetra.app.network.LoginResponse
import com.quatetra.app.network.MicrosoftLoginRequest
import com.quatetra.app.network.ProfileResponse
import com.quatetra.app.network.RegisterRequest
import com.quatetra.app.network.VerifyEmailRequest
import com.quatetra.app.network.safeForbiddenLog
import com.quatetra.app.push.PushNotificationTarget
import com.quatetra.app.push.PushRegistrationManager
import com.quatetra.app.screens.ScoreViewerMode
import com.quatetra.app.screens.resolveCanSurfaceAttendanceContext
import com.quatetra.app.session.CredentialStore
import com.quatetra.app.session.SavedCredentials
import com.quatetra.app.session.SessionManager
import com.quatetra.app.session.WorkspaceSnapshotCache
import com.quatetra.app.ui.canonicalRoleCode
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * sessionManager supplies the stored session, the application context and the persisted QR keys;
 * credentialStore is only used here to revoke saved device access on logout.
 */
class AppStateViewModel(
    internal val sessionManager: SessionManager,
    internal val credentialStore: CredentialStore
) : ViewModel() {

    /**
     * The initial state comes from createInitialState(sessionManager); init reads its accessToken
     * and isLoggedIn to decide between restoring that session and resetting to the login gate.
     */
    private val _uiState = MutableStateFlow(createInitialState(sessionManager))
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    /**
     * Set when a bootstrap job starts and cleared by clearLocalSession. handleSessionExpired shows
     * the expired message only when it is true, so a 401 before any bootstrap clears the session
     * silently.
     */
    @Volatile
    private var bootstrapAuthorizationAttempted = false
    /**
     * Kept apart from workspaceJob so that cancelling the workspace job does not end a 403
     * recovery; handleForbiddenChoirContext checks it to skip overlapping recoveries and nulls it
     * in its finally block.
     */
    private var choirRecoveryJob: Job? = null
    /**
     * Keeps at most one profile fetch running; set before launching, cleared in the fetch's
     * finally block and by clearLocalSession and onCleared. Marked volatile so a write is visible
     * to a reader on any thread.
     */
    @Volatile
    private var isLazyProfileRefreshInFlight = false
    /**
     * Set on the calling thread before the recovery coroutine is launched, so a second 403 that
     * arrives before choirRecoveryJob is assigned or active is still skipped.
     */
    @Volatile
    private var isRecoveringWorkspace = false
    /**
     * Only clearLocalSession resets it, so within one session the same token is not sent again,
     * whether the earlier attempt succeeded or failed.
     */
    private var lastProcessedVerificationToken: String? = null
    /**
     * Milliseconds of the last bootstrap, 403 recovery or resume-triggered refresh;
     * onForegroundResumed measures its window from here, and the 0 set by clearLocalSession lets
     * the first resume refresh.
     */
    private var lastWorkspaceForegroundRefreshAt = 0L
    /**
     * The one slot for bootstrap and choir-switch coroutines: a blocking bootstrap or a switch
     * cancels the previous one, and non-blocking refreshes are dropped while it is active.
     */
    private var workspaceJob: Job? = null

    /**
     * Formats a string resource against the application context, so user-facing messages can be
     * built inside coroutines without a UI context.
     */
    internal fun text(@StringRes resId: Int, vararg args: Any?): String =
        sessionManager.applicationContext().getString(resId, *args)

    init {
        // The ApiClient callbacks are installed before the bootstrap below, so a 401 or 403 seen
        // while bootstrapping already reaches this instance.
        ApiClient.sessionExpiredCallback = {
            handleSessionExpired()
        }
        ApiClient.forbiddenChoirContextCallback = { event ->
            handleForbiddenChoirContext(event)
        }

        // The restored token is trimmed, so a whitespace-only stored token counts as no token and
        // leads to the login reset.
        val sessionToken = _uiState.value.accessToken.trim()

        Log.d(
            "AppState",
            "startup_session_check | hasToken=${yesNo(sessionToken.isNotBlank())} | willShowExpired=no"
        )

        if (sessionToken.isNotBlank()) {
            // With a token, ApiClient authorizes requests with it and push registration learns
            // that auth is available before any bootstrap request is sent.
            ApiClient.token = sessionToken
            PushRegistrationManager.onAuthAvailable(sessionToken)
        } else {
            // Without a token the cached workspace snapshot and the ApiClient session are dropped,
            // so no workspace from an earlier session can be restored.
            sessionManager.clearWorkspaceSnapshot()
            ApiClient.clearSession()
            // isInitialStateResolved is set here so the login gate shows at once without waiting
            // for a session bootstrap.
            _uiState.value = _uiState.value.copy(
                isLoggedIn = false,
                accessToken = "",
                gate = AppGate.Login,
                isLoading = false,
                isInitialStateResolved = true,
                errorMessage = null,
                registrationFieldErrors = emptyMap(),
                workspaceErrorMessage = null,
                authScreen = AuthScreen.Login
            ).normalized()
            Log.d("AppState", "auth_error_cleared_for_clean_start")
        }

        if (_uiState.value.isLoggedIn) {
            // Startup never prompts for a choir. The bootstrap blocks on the workspace only when the
            // restored state cannot already render a workspace context.
            val shouldRenderWorkspaceImmediately = !_uiState.value.canRenderWorkspaceContext
            bootstrapSession(
                promptChoirSelection = false,
                blocking = shouldRenderWorkspaceImmediately,
                navigateHomeAfterReady = false
            )
        }
    }

    fun login(email: String, password: String, allowCredentialPrompt: Boolean = true) {
        viewModelScope.launch {
            updateState { state ->
                LoginResetUpdate(state)
            }
            try {
                val normalizedEmail = email.trim().lowercase()
                val request = LoginRequest(
                    normalizedEmail,
                    password,
                    ApiClient.getOrCreateDeviceId()
                )
                val response = ApiClient.apiService.login(request)
                // The typed credentials travel on only when a save prompt is allowed;
                // persistAuthenticatedSession passes them to its state update.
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
                // A message extracted from the server body wins. Otherwise 401, 403 and 404 get
                // their own texts and any other code fills the template with the code and the
                // login action, so a 500 shows that template with 500. Non-HTTP errors show their
                // own message or a generic one.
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
                    LoginMessageUpdate(errorMessage)(state)
                }
            }
        }
    }

    // Stored credentials are already saved, so signing in with them never offers the save prompt.
    fun login(credentials: SavedCredentials) {
        login(credentials.email, credentials.password, false)
    }

    fun openRegisterScreen() {
        updateState { state ->
            OpenRegisterScreenUpdate(state)
        }
    }

    fun openLoginScreen() {
        updateState { state ->
            OpenLoginScreenUpdate(state)
        }
    }

    /**
     * Sends a registration request and never signs the user in here; the outcome reaches the state
     * through RegisterSuccessUpdate, RegisterFailedUpdate, RegisterHttpErrorUpdate or
     * RegisterFailureUpdate.
     */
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
                RegisterStartUpdate(state)
            }

            // Terms are checked after RegisterStartUpdate, so the in-progress state is replaced by the
            // terms error and no request is sent.
            if (!acceptTerms) {
                updateState { state ->
                    RegisterTermsRequiredUpdate(
                        this@AppStateViewModel
                    )(state)
                }
                return@launch
            }

            try {
                val normalizedEmail = email.trim().lowercase()
                // Names are trimmed, the email trimmed and lower-cased, passwords sent unchanged,
                // and a blank invitation token becomes null. accept_terms is always true because
                // the false case already returned above.
                val request = RegisterRequest(
                    first_name = firstName.trim(),
                    last_name = lastName.trim(),
                    email = normalizedEmail,
                    password = password,
                    confirm_password = confirmPassword,
                    accept_terms = true,
                    invitation_token = invitationToken?.trim()?.takeIf { it.isNotBlank() }
                )

                val response = ApiClient.apiService.register(request)

                // A response that arrives but is not successful goes to RegisterFailedUpdate; only
                // thrown exceptions reach the catch below.
                if (response.isSuccessful) {
                    updateState { state ->
                        RegisterSuccessUpdate(
                            response = response,
                            model = this@AppStateViewModel,
                            normalizedEmail = normalizedEmail
                        )(state)
                    }
                } else {
                    updateState { state ->
                        RegisterFailedUpdate(
                            response = response,
                            viewModel = this@AppStateViewModel
                        )(state)
                    }
                }
            } catch (error: Exception) {
                val errorMessage = when (error) {
                    is HttpException -> {
                        // An OkHttp error body can be read only once, so it is read a single time
                        // and shared by the field-error and message extraction; a read failure
                        // yields an empty body.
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
                                    RegisterHttpErrorUpdate(
                                        message = message,
                                        fieldErrors = fieldErrors,
                                        exception = error,
                                        model = this@AppStateViewModel
                                    )(state)
                                }
                                // Returning here skips RegisterFailureUpdate, so an HTTP failure
                                // keeps its field errors instead of being reported as an
                                // unexpected error.
                                return@launch
                            }
                    }
                    else -> error.message ?: text(R.string.app_state_register_create_error)
                }

                // Reached only for non-HTTP exceptions, since the HTTP branch returns above.
                updateState { state ->
                    RegisterFailureUpdate(error, this@AppStateViewModel)(state)
                }
            }
        }
    }

    /**
     * Exchanges an email verification token for a session. Success goes through
     * persistAuthenticatedSession with promptChoirSelection true, so a freshly verified user with
     * several choirs can land on the choir selector.
     */
    fun verifyEmail(token: String) {
        // Blank tokens and the token already being processed are ignored.
        val normalizedToken = token.trim().takeIf { it.isNotEmpty() } ?: return
        if (normalizedToken == lastProcessedVerificationToken) return
        // Recorded before the request starts, so a repeated call with the same token is ignored
        // even while the first one is still running.
        lastProcessedVerificationToken = normalizedToken

        viewModelScope.launch {
            updateState(VerifyEmailInProgress)

            try {
                val response = ApiClient.apiService.verifyEmail(
                    VerifyEmailRequest(normalizedToken)
                )
                persistAuthenticatedSession(
                    response = response,
                    credentialPrompt = null,
                    promptChoirSelection = true
                )
            } catch (e: HttpException) {
                val backendMessage = extractBackendMessageFromException(e)
                // When the server sent no message, 409, 410 and 422 map to the used, expired and
                // invalid token texts; other codes fill the template with the code.
                val authMessage = backendMessage ?: when (e.code()) {
                    409 -> text(R.string.app_state_verify_email_already_used)
                    410 -> text(R.string.app_state_verify_email_expired)
                    422 -> text(R.string.app_state_verify_email_invalid)
                    else -> text(
                        R.string.app_state_http_error_template,
                        e.code(),
                        text(R.string.app_state_verify_email_http_action)
                    )
                }
                // Any failure clears the loading flag, so the UI doesn't stay stuck on a spinner.
                updateState(VerifyEmailMessage(authMessage))
            } catch (e: Exception) {
                updateState(VerifyEmailErrorUpdate(e, this@AppStateViewModel))
            }
        }
    }

    /**
     * The default force is computed at call time: when the current state cannot render a workspace
     * the refresh is blocking, otherwise it runs in the background. onForegroundResumed passes
     * false explicitly.
     */
    fun refreshWorkspace(
        force: Boolean = !_uiState.value.canRenderWorkspaceContext,
        navigateHomeAfterReady: Boolean = false,
        workspaceMessage: String? = null
    ) {
        // A forced (blocking) refresh always runs. A non-blocking one is dropped while a refresh is
        // marked in progress or the previous workspace job is still active.
        if (!force) {
            if (_uiState.value.isWorkspaceRefreshing) {
                return
            }
            if (workspaceJob?.isActive == true) {
                return
            }
        }

        // A refresh never prompts for a choir; bootstrapSession repeats the guard above and also
        // returns when logged out or without a token.
        bootstrapSession(
            promptChoirSelection = false,
            blocking = force,
            navigateHomeAfterReady = navigateHomeAfterReady,
            workspaceMessage = workspaceMessage
        )
    }

    /**
     * Does not throw for HTTP or other exceptions: a blank token returns status "invalid" without
     * a network call, and any failure becomes a status "error" response carrying the server
     * message, the exception message or a generic text.
     */
    suspend fun validateInviteToken(token: String): ChoirInviteResponse {
        val cleanToken = token.trim()
        if (cleanToken.isBlank()) {
            return ChoirInviteResponse(
                success = false,
                status = "invalid",
                message = text(R.string.app_state_invitation_invalid)
            )
        }

        return try {
            ApiClient.validateInviteToken(cleanToken)
        } catch (e: HttpException) {
            ChoirInviteResponse(
                success = false,
                status = "error",
                message = extractBackendMessageFromException(e)
                    ?: text(R.string.app_state_invitation_validate_error)
            )
        } catch (e: Exception) {
            ChoirInviteResponse(
                success = false,
                status = "error",
                message = e.message?.takeIf { it.isNotBlank() }
                    ?: text(R.string.app_state_invitation_validate_error)
            )
        }
    }

    /**
     * Alias of validateInviteToken with the same behaviour.
     */
    suspend fun validateInvitation(token: String): ChoirInviteResponse {
        return validateInviteToken(token)
    }

    /**
     * After a successful accept the workspace is resolved and applied here with the accepted choir
     * preferred, so the new membership shows without waiting for the next refresh; the server
     * response is then returned unchanged.
     */
    suspend fun acceptInvite(token: String, voiceId: Int? = null): ChoirInviteResponse {
        val cleanToken = token.trim()
        if (cleanToken.isBlank()) {
            return ChoirInviteResponse(
                success = false,
                status = "invalid",
                message = text(R.string.app_state_invitation_invalid)
            )
        }

        return try {
            val response = ApiClient.acceptInvite(cleanToken, voiceId)
            // The status is trimmed and lower-cased, so " Accepted " counts as accepted; any other
            // status returns the response without touching the state.
            val status = response.status?.trim()?.lowercase()
            if (status == "accepted" || status == "already_member") {
                val invitation = response.item()
                // Falls back to 0 when no choir id can be resolved; resolveAppState and
                // applyResolvedPayload only honour positive preferred ids, so 0 means no
                // preference.
                val acceptedChoirId = invitation?.resolvedChoirId() ?: 0
                val payload = resolveAppState(
                    promptSelection = false,
                    preferredChoirId = acceptedChoirId
                )
                // The visible workspace is kept when one can already be rendered, so accepting an
                // invite does not send the user to the selector. An exception from resolving or
                // applying also lands in the catch blocks below and is returned as an error
                // response.
                applyResolvedPayload(
                    payload = payload,
                    navigateHomeAfterReady = false,
                    preserveVisibleWorkspace = _uiState.value.canRenderWorkspaceContext,
                    preferredChoirId = acceptedChoirId
                )
            }
            response
        } catch (e: HttpException) {
            ChoirInviteResponse(
                success = false,
                status = "error",
                message = extractBackendMessageFromException(e)
                    ?: text(R.string.app_state_invitation_accept_error)
            )
        } catch (e: Exception) {
            ChoirInviteResponse(
                success = false,
                status = "error",
                message = e.message?.takeIf { it.isNotBlank() }
                    ?: text(R.string.app_state_invitation_accept_error)
            )
        }
    }

    /**
     * Alias of acceptInvite with the same behaviour.
     */
    suspend fun acceptInvitation(token: String, voiceId: Int? = null): ChoirInviteResponse {
        return acceptInvite(token, voiceId)
    }

    /**
     * Same blank-token and error handling as validateInviteToken; the UI state is not changed on
     * success.
     */
    suspend fun rejectInvitation(token: String): ChoirInviteResponse {
        val cleanToken = token.trim()
        if (cleanToken.isBlank()) {
            return ChoirInviteResponse(
                success = false,
                status = "invalid",
                message = text(R.string.app_state_invitation_invalid)
            )
        }

        return try {
            ApiClient.rejectInvitation(cleanToken)
        } catch (e: HttpException) {
            ChoirInviteResponse(
                success = false,
                status = "error",
                message = extractBackendMessageFromException(e)
                    ?: text(R.string.app_state_invitation_reject_error)
            )
        } catch (e: Exception) {
            ChoirInviteResponse(
                success = false,
                status = "error",
                message = e.message?.takeIf { it.isNotBlank() }
                    ?: text(R.string.app_state_invitation_reject_error)
            )
        }
    }

    /**
     * Only a logged-in, Ready, not loading state refreshes on resume. Bootstrap and recovery also
     * stamp lastWorkspaceForegroundRefreshAt, so a resume 120000 ms after a bootstrap is skipped
     * and one at 200000 ms starts a non-blocking refresh.
     */
    fun onForegroundResumed() {
        val current = _uiState.value
        if (!current.isLoggedIn || current.gate != AppGate.Ready || current.isLoading) return
        val now = System.currentTimeMillis()
        // Refresh on resume at most once every three minutes.
        if (now - lastWorkspaceForegroundRefreshAt <= 180_000L) return
        // Stamped before the refresh, so a refresh that is dropped because one is already running
        // still counts toward the three-minute window.
        lastWorkspaceForegroundRefreshAt = now
        refreshWorkspace(force = false)
    }

    /**
     * Fetches the profile after a successful bootstrap and applies name, email, photo and account
     * creation date only when they differ. The user id and token captured here are checked before
     * and inside the state update, so a response for a logged-out or replaced account is
     * discarded.
     */
    private fun launchLazyProfileRefresh() {
        val snapshot = _uiState.value
        if (!snapshot.isLoggedIn || isLazyProfileRefreshInFlight) return
        val expectedUserId = snapshot.userId
        val expectedAccessToken = snapshot.accessToken
        isLazyProfileRefreshInFlight = true
        viewModelScope.launch {
            try {
                // Any fetch failure is swallowed and ends the coroutine; the finally block still
                // clears the in-flight flag.
                val remoteResult = runCatching { ApiClient.apiService.getProfile() }
                val remoteProfile = remoteResult.getOrNull()?.item() ?: return@launch
                val remoteName = remoteProfile.displayName().orEmpty()
                val remoteEmail = remoteProfile.email.orEmpty()
                val remotePhoto = remoteProfile.photoUri().orEmpty()
                val remoteCreatedAt = remoteProfile.created_at?.trim()?.takeIf { it.isNotEmpty() }

                val latest = _uiState.value
                if (!latest.isLoggedIn || latest.userId != expectedUserId || latest.accessToken != expectedAccessToken) {
                    Log.d("AppState", "lazy_profile_refresh | stale_context | skip update")
                    return@launch
                }

                // Blank remote values never count as changes, so the server cannot blank out a
                // stored name, email or photo; for example a remote name "" against a local "Choir
                // User" is no change, and a null creation date likewise.
                val hasNameChange = remoteName.isNotBlank() && remoteName != latest.userName
                val hasEmailChange = remoteEmail.isNotBlank() && remoteEmail != latest.userEmail
                val hasPhotoChange = remotePhoto.isNotBlank() && remotePhoto != latest.profilePhotoUri
                val hasCreatedAtChange = remoteCreatedAt != null && remoteCreatedAt != latest.userAccountCreatedAt

                if (!hasNameChange && !hasEmailChange && !hasPhotoChange && !hasCreatedAtChange) {
                    Log.d("AppState", "lazy_profile_refresh | no_changes_detected | skip update")
                    return@launch
                }

                // LazyProfileRefreshUpdate gets the expected id and token and reports through
                // updatedApplied. When the flag is still false afterwards, the context changed
                // between the check above and the update, and nothing is persisted.
                val updatedApplied = Ref.BooleanRef()
                updateState(
                    LazyProfileRefreshUpdate(
                        expectedUserId,
                        expectedAccessToken,
                        remoteName,
                        remoteEmail,
                        remotePhoto,
                        remoteCreatedAt,
                        updatedApplied
                    )
                )
                if (!updatedApplied.element) {
                    Log.d("AppState", "lazy_profile_refresh | context_changed_before_apply | skip update")
                    return@launch
                }
                Log.d("AppState", "lazy_profile_refresh | applied_changes name=$hasNameChange email=$hasEmailChange photo=$hasPhotoChange")
                // Saves the merged state through sessionManager so the refreshed profile survives
                // a restart.
                persistSession(_uiState.value)
            } finally {
                isLazyProfileRefreshInFlight = false
            }
        }
    }

    fun dismissWorkspaceRecoveryNotice() {
        updateState(DismissWorkspaceRecoveryNoticeUpdate)
    }

    /**
     * Runs from ApiClient's forbidden-choir callback. Only choir-access 403s for a logged-in user
     * start a recovery, and only one runs at a time. The running workspace job is cancelled so it
     * cannot apply the workspace of the choir just lost.
     */
    private fun handleForbiddenChoirContext(event: ForbiddenApiEvent) {
        val current = _uiState.value
        if (!current.isLoggedIn || !event.isChoirAccessForbidden()) return
        if (isRecoveringWorkspace || (choirRecoveryJob?.isActive == true)) {
            Forbidden403Telemetry.recordRecoverySkipped(event, reason = "recovery_in_progress")
            safeForbiddenLog("AppState", "403 recovery | triggered=false | skipped=true | reason=recovery_in_progress | endpoint=${event.path} | choirId=${event.requestChoirId ?: "none"}")
            return
        }
        isRecoveringWorkspace = true
        Forbidden403Telemetry.recordRecoveryTriggered(event)
        safeForbiddenLog("AppState", "403 recovery | triggered=true | endpoint=${event.path} | choirId=${event.requestChoirId ?: "none"}")
        workspaceJob?.cancel()
        workspaceJob = null
        // The recovery removes the lost choir, resets the forbidden choir context, resolves the
        // workspace again with no preferred choir and applies it with a recovery notice. current
        // is the state from before the recovery and drives both the navigation decision and the
        // notice keys.
        choirRecoveryJob = viewModelScope.launch {
            val shouldOpenSelector = shouldNavigateHomeAfterChoirRecovery(current)
            // The refused request's choir (or else the active one) is the one the user lost.
            updateState(ChoirMembershipEndedUpdate(event.requestChoirId ?: current.activeChoirId))
            updateState(ForbiddenChoirContextResetUpdate)
            try {
                val payload = resolveAppState()
                // The notice text and key depend on whether any choir remains, so losing the last
                // choir and losing one of several produce different notices.
                val hasChoirMemberships = payload.resolution.choirsCount > 0
                val noticeMessage = event.recoveryMessage(hasChoirsAvailable = hasChoirMemberships)
                val noticeKey = event.recoveryNoticeKey(hasChoirsAvailable = hasChoirMemberships)
                // A notice whose key was already dismissed or is already shown is not set again,
                // so repeated 403s for the same situation show it once.
                val shouldShowNotice = current.workspaceRecoveryNoticeDismissedKey != noticeKey &&
                    current.workspaceRecoveryNoticeKey != noticeKey
                applyResolvedPayload(
                    payload = payload,
                    navigateHomeAfterReady = shouldOpenSelector,
                    preserveVisibleWorkspace = current.canRenderWorkspaceContext,
                    workspaceRecoveryNoticeMessage = if (shouldShowNotice) noticeMessage else null,
                    workspaceRecoveryNoticeKey = if (shouldShowNotice) noticeKey else null
                )
                val snapshot = Forbidden403Telemetry.snapshot()
                safeForbiddenLog(
                    "AppState",
                    "403 recovery completed | activeChoirId=${_uiState.value.activeChoirId} | total=${snapshot.total403Count} choir=${snapshot.choir403Count} recovery=${snapshot.recoveryTriggeredCount} skipped=${snapshot.recoverySkippedCount}"
                )
            } catch (throwable: Throwable) {
                // Cancellation, for example from clearLocalSession or onCleared, is rethrown so it
                // ends the job instead of writing an error state.
                if (throwable is CancellationException) throw throwable
                updateState(ForbiddenChoirContextErrorUpdate(this@AppStateViewModel, throwable))
            } finally {
                // Always clears the job and the flag so the next 403 can start a recovery, and
                // stamps the refresh time so a resume right afterwards does not refetch.
                choirRecoveryJob = null
                isRecoveringWorkspace = false
                lastWorkspaceForegroundRefreshAt = System.currentTimeMillis()
            }
        }
    }

    /**
     * ScoreViewer and EventQr always return Home after recovery, Attendance only when it is
     * focused on one event; other destinations stay where they are.
     */
    private fun shouldNavigateHomeAfterChoirRecovery(current: AppUiState): Boolean =
        when (current.selectedDestination) {
            AppDestination.ScoreViewer,
            AppDestination.EventQr,
            -> true
            AppDestination.Attendance -> current.focusedAttendanceEventId != null
            else -> false
        }

    /**
     * Sets loading before createChoirCoroutine runs; any exception it throws clears loading and
     * shows the exception message or a generic create error.
     */
    fun createChoir(name: String) {
        viewModelScope.launch {
            try {
                updateState { it.copy(isLoading = true, errorMessage = null) }
                createChoirCoroutine(name)
            } catch (e: Exception) {
                updateState {
                    it.copy(
                        isLoading = false,
                        errorMessage = e.message ?: text(R.string.app_state_create_choir_error)
                    )
                }
            }
        }
    }

    /**
     * Marks the target as pending, tells the server it is active, resolves the workspace with it
     * preferred and applies the result. choirId must be positive; a choir missing from the current
     * list gives a null targetChoir but still switches by id.
     */
    fun switchChoir(
        choirId: Int,
        force: Boolean = false,
        navigateHomeAfterReady: Boolean = false
    ) {
        val currentState = _uiState.value
        val targetChoir = currentState.choirs.firstOrNull { it.resolvedId() == choirId }

        // Nothing to do when the choir is already pending, or already active with a ready workspace
        // unless the switch is forced.
        if (choirId <= 0 || currentState.pendingChoirId == choirId) return
        if (
            !force &&
            currentState.activeChoirId == choirId &&
            currentState.gate == AppGate.Ready &&
            !currentState.isWorkspaceRefreshing
        ) {
            return
        }
        // Shares workspaceJob with bootstrapSession, so a switch cancels a running bootstrap or
        // earlier switch, and a later blocking bootstrap cancels the switch.
        workspaceJob?.cancel()
        workspaceJob = viewModelScope.launch {
            updateState(SwitchChoirUpdate(targetChoir, choirId))

            // setActiveChoir runs before resolveAppState so the choir response reflects the new
            // choir; a failure in either goes to onFailure. On success applyResolvedPayload gets
            // allowRemoteActivation false because activation was just sent,
            // preserveVisibleWorkspace false, and choirId as the preferred choir.
            runCatching {
                ApiClient.apiService.setActiveChoir(
                    ActiveChoirRequest(choir_id = choirId)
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
                // A switch cancelled meanwhile (by a newer one, a session expiry or a lost-access
                // recovery) must not write the state from before the switch back over theirs.
                ensureActive()
                // SwitchChoirFailureUpdate receives currentState, which was read before the
                // pending update was applied.
                updateState(SwitchChoirFailureUpdate(this@AppStateViewModel, error, currentState))
            }
        }
    }

    /**
     * Suspends in the caller's coroutine rather than viewModelScope, exchanging a Google ID token
     * and this device's id for a session through persistAuthenticatedSession. HTTP failures show
     * "HTTP <code>: " plus the server message or a per-code text; other exceptions show the
     * generic Google error with the exception's class name in brackets.
     */
    suspend fun loginWithGoogle(
        idToken: String,
        authScreen: AuthScreen = AuthScreen.Login
    ) {
        android.util.Log.d("AppState", "google_login_started")

        // The attempt starts before the token is checked, so even a rejected blank token ends
        // with an error on the screen the sign-in came from.
        updateState(GoogleLoginStartUpdate(authScreen))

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
                    google_id_token = normalizedIdToken,
                    device_id = ApiClient.getOrCreateDeviceId()
                )
            )
            android.util.Log.d("AppState", "google_login_response_received")
            android.util.Log.d("MF_GOOGLE", "MF_GOOGLE Backend google-login success")
            persistAuthenticatedSession(response, null, false)
            android.util.Log.d("AppState", "google_login_success")
        } catch (httpException: HttpException) {
            // A failed read gives an empty body, so extractBackendMessage finds no message and the
            // per-code text is used.
            val errorBody = runCatching {
                httpException.response()?.errorBody()?.string()
            }.getOrNull().orEmpty()
            val backendMessage = extractBackendMessage(errorBody)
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
            // For example a 401 without a server message shows "HTTP 401: " followed by the
            // validate-account text.
            updateState(GoogleLoginErrorUpdate("HTTP ${httpException.code()}: $requestFailureEffectiveMessage"))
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
                GoogleLoginErrorUpdate("${unexpectedAuthFailureMessage} [${throwable.javaClass.simpleName}]")(state)
            }
        }
    }

    /**
     * Same flow as loginWithGoogle, but a non-blank nonce is also required and is sent trimmed
     * with the token, and HTTP failures show the message without the code prefix.
     */
    suspend fun loginWithMicrosoft(
        idToken: String,
        nonce: String,
        sourceScreen: AuthScreen = AuthScreen.Login
    ) {
        val unexpectedAuthFailureMessage = text(R.string.app_navigation_microsoft_sign_in_error)

        updateState(MicrosoftLoginStartedUpdate(sourceScreen))

        val normalizedIdToken = idToken.trim()
        val normalizedNonce = nonce.trim()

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
                    microsoft_id_token = normalizedIdToken,
                    nonce = normalizedNonce,
                    device_id = ApiClient.getOrCreateDeviceId()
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

            // Only the first 120 characters of the message are logged.
            Log.w(
                "MF_MICROSOFT",
                "Microsoft backend rejected token | http=${httpException.code()} | message=${requestFailureEffectiveMessage.take(120)}"
            )
            updateState(MicrosoftLoginMessageUpdate(requestFailureEffectiveMessage))
        } catch (throwable: Exception) {
            Log.e("MF_MICROSOFT", "Microsoft login failed unexpectedly: ${throwable.message}", throwable)
            updateState { state ->
                MicrosoftLoginMessageUpdate("${unexpectedAuthFailureMessage} [${throwable.javaClass.simpleName}]")(state)
            }
        }
    }

    /**
     * Enters the Ready gate on Home with the active choir unchanged.
     */
    fun continueFromChoirSelection() {
        updateState(ContinueFromChoirSelectionUpdate)
    }

    fun openOnboardingWeb() {
        updateState(OpenOnboardingWebUpdate)
    }

    fun closeOnboardingWeb() {
        updateState(CloseOnboardingWebUpdate)
    }

    /**
     * Forces a blocking bootstrap that navigates Home once the workspace is ready.
     */
    fun onOnboardingCompleted() {
        updateState(OnboardingCompletedUpdate)
        refreshWorkspace(true, true)
    }

    fun onChoirLeft(choirId: Int) {
        // The choir leaves the state before the workspace is resolved again.
        updateState(ChoirMembershipEndedUpdate(choirId))
        // refreshWorkspace's default force is evaluated after the choir is removed, so when the
        // remaining state can no longer render a workspace the refresh is blocking.
        refreshWorkspace()
    }

    fun onProfileUpdated(name: String, photoUri: String?) {
        // Persisted right away so the new name and photo survive a restart.
        updateState(ProfileUpdatedUpdate(name, photoUri))
        persistSession(_uiState.value)
    }

    fun navigate(destination: AppDestination) {
        // The modules screen is folded into Home.
        val resolved = if (destination == AppDestination.Modules) AppDestination.Home else destination
        updateState(NavigateUpdate(resolved))
    }

    fun openAttendance(eventId: Int? = null, preferEventHub: Boolean = false) {
        // Zero or negative ids count as no event, which clears any earlier event focus.
        val resolvedEventId = eventId?.takeIf { it > 0 }
        // The event hub is only preferred when no concrete event was requested.
        val openEventHub = preferEventHub && resolvedEventId == null
        updateState(OpenAttendanceUpdate(resolvedEventId, openEventHub))
    }

    fun openAttendanceFromMoreMenu() {
        val state = _uiState.value
        // The role comes from canonicalRoleCode over the active choir's role, its role label and
        // the user role; CHORISTER and MEMBER open the event hub, any other role opens attendance
        // without preferring it.
        val roleCode = canonicalRoleCode(
            state.activeChoir?.role,
            state.activeChoir?.role_label,
            state.userRole
        )
        openAttendance(null, roleCode == "CHORISTER" || roleCode == "MEMBER")
    }

    fun dismissCentralQrFabPulse(activeChoirId: Int, contextEventId: Int) {
        // Both ids must be positive. The key is saved through sessionManager before the state
        // update, and an already dismissed key skips both, so a second dismissal writes nothing.
        val choirId = activeChoirId.takeIf { it > 0 } ?: return
        val eventId = contextEventId.takeIf { it > 0 } ?: return
        val key = centralQrFabPulseKey(choirId, eventId)
        if (key in _uiState.value.centralQrPulseDismissedKeys) return
        sessionManager.addCentralQrPulseDismissedKey(key)
        updateState(DismissCentralQrFabPulseUpdate(key))
    }

    fun suppressCentralQrFabAfterSuccessfulScan(activeChoirId: Int, resolvedEventId: Int) {
        // Same rules as the pulse dismissal for the attendance key: positive ids only, stored
        // through sessionManager first, duplicates ignored.
        val choirId = activeChoirId.takeIf { it > 0 } ?: return
        val eventId = resolvedEventId.takeIf { it > 0 } ?: return
        val key = centralQrFabAttendanceKey(choirId, eventId)
        if (key in _uiState.value.centralQrAttendanceSuppressedKeys) return
        sessionManager.addCentralQrAttendanceSuppressedKey(key)
        updateState(SuppressCentralQrFabAfterScan(key))
    }

    fun syncCentralNavAttendanceEventIdFromHome(eventId: Int?) {
        updateState(SyncCentralNavAttendanceEventId(eventId))
    }

    suspend fun refreshCentralNavAttendanceEvent() {
        val state = _uiState.value
        // Outside the Ready gate or without a positive active choir the central nav attendance
        // state is reset and nothing is fetched. The state is read once here, so the lookup uses
        // it even if the choir changes meanwhile.
        if (state.gate != AppGate.Ready || state.activeChoirId <= 0) {
            updateState(ResetCentralNavAttendanceUpdate)
            return
        }
        val canSurfaceAttendanceContext = resolveCanSurfaceAttendanceContext(
            state.capabilities,
            state.actions,
            state.activeChoir != null
        )
        // Any failure while resolving leaves the central nav without an attendance event.
        val id = runCatching {
            // The lookup runs on the IO dispatcher, off the calling thread.
            withContext(Dispatchers.IO) {
                // A context that cannot surface attendance yields null without a network call.
                lookupCentralNavAttendanceEventId(state, canSurfaceAttendanceContext)
            }
        }.getOrNull()
        updateState(SetCentralNavAttendanceIdUpdate(id))
    }

    fun openScoreViewer(scoreId: Int, mode: ScoreViewerMode) {
        updateState(OpenScoreViewerUpdate(scoreId, mode))
    }

    fun closeScoreViewer() {
        updateState(CloseScoreViewerUpdate)
    }

    fun openEventQr(eventId: Int) {
        updateState(OpenEventQrUpdate(eventId))
    }

    fun closeEventQr() {
        updateState(CloseEventQrUpdate)
    }

    fun openNotificationDetail(target: PushNotificationTarget, origin: AppDestination? = null) {
        updateState(OpenNotificationDetailUpdate(origin, target))
    }

    fun openNotificationDetailFromInbox(target: PushNotificationTarget) {
        openNotificationDetail(target, AppDestination.Notifications)
    }

    fun closeNotificationDetail() {
        updateState(CloseNotificationDetailUpdate)
    }

    fun openChoirsWithPendingInvitationToken(token: String) {
        val trimmed = token.trim()
        // Blank tokens are ignored; the trimmed token is stored through sessionManager so it stays
        // pending while the choirs screen opens.
        if (trimmed.isEmpty()) return
        sessionManager.savePendingInviteToken(trimmed)
        updateState(OpenChoirsUpdate)
    }

    fun openSendNotice() {
        updateState(OpenSendNoticeUpdate)
    }

    fun openNotificationInbox() {
        navigate(AppDestination.Notifications)
    }

    fun closeSendNotice() {
        updateState(CloseSendNoticeUpdate)
    }

    fun openScores() {
        updateState(OpenScoresUpdate)
    }

    fun openLibrary() {
        updateState(OpenLibraryUpdate)
    }

    fun openAudio() {
        updateState(OpenAudioUpdate)
    }

    fun navigateBack() {
        updateState(NavigateBackUpdate)
    }

    fun clearPendingCredentialsPrompt() {
        updateState(ClearPendingCredentialsPromptUpdate)
    }

    fun logout() {
        // The token is captured first, saved device access revoked and the local session cleared,
        // then two separate coroutines clear the platform credential state and notify the server.
        // They are not held in workspaceJob or choirRecoveryJob, so clearLocalSession does not
        // cancel them.
        val accessToken = _uiState.value.accessToken.trim()
        // Signing out on purpose also forgets the access saved on this device; an expired session
        // (handleSessionExpired) keeps it, so the biometric sign-in can bring the user back.
        credentialStore.revokeSavedDeviceAccess()
        clearLocalSession()
        viewModelScope.launch {
            try {
                // clearCredentialState tells the credential providers that the user signed out; a
                // failure is only logged.
                val credentialManager = CredentialManager.create(sessionManager.applicationContext())
                credentialManager.clearCredentialState(ClearCredentialStateRequest())
                Log.d("AppState", "google_logout: credential_state_cleared")
            } catch (e: Exception) {
                Log.e("AppState", "google_logout: clear_state_failed", e)
            }
        }
        if (accessToken.isBlank()) return
        // The token captured before the local session was cleared is still needed here.
        viewModelScope.launch {
            // Any server-side logout failure is ignored, since the local session is already gone.
            runCatching { logoutFromServer(accessToken) }
        }
    }

    /**
     * Called by ApiClient on an expired session. A token counts when either the state or
     * sessionManager still holds one. A restored session whose bootstrap got a 401 shows the
     * expired message; a 401 while already logged out, or before any bootstrap ran, clears the
     * session with no message.
     */
    fun handleSessionExpired() {
        viewModelScope.launch {
            val hasToken = !(_uiState.value.accessToken.isBlank() && sessionManager.getAccessToken().isBlank())
            // The expiry message is only shown when a real authorization attempt was rejected.
            val willShowExpired = hasToken && bootstrapAuthorizationAttempted
            Log.d(
                "AppState",
                "session_expired_callback | hasToken=${yesNo(hasToken)} | bootstrapAttempted=${yesNo(bootstrapAuthorizationAttempted)} | willShowExpired=${yesNo(willShowExpired)}"
            )
            if (willShowExpired) {
                Log.d("AppState", "session_expired_message_set | reason=backend_401_after_authorization_attempt")
            } else {
                Log.d("AppState", "auth_error_cleared_for_clean_start")
            }
            clearLocalSession(if (willShowExpired) text(R.string.app_state_workspace_session_expired) else null)
        }
    }

    private fun persistAuthenticatedSession(
        response: LoginResponse,
        credentialPrompt: SavedCredentials?,
        promptChoirSelection: Boolean
    ) {
        // Shared end point of the four sign-in paths. A valid response saves the session, sets up
        // ApiClient and push, seeds the state with the response's choirs and starts a blocking
        // bootstrap that navigates Home; otherwise PersistAuthenticatedSessionMessageUpdate shows
        // the response's message. The logs say google_login for every caller.
        val token = response.authToken()
        val user = response.authUser()
        Log.d(
            "AppState",
            "google_login | response_received | success=${response.success == true} | status=${response.status.orEmpty()} | token_present=${!token.isNullOrBlank()} | access_token_present=${!response.access_token.isNullOrBlank()} | user_present=${user != null}"
        )
        // A login counts only with a success status, a non-blank token and a user. Anything else
        // shows the server message or error, else the generic sign-in error.
        if (response.isSuccessful() && !token.isNullOrBlank() && user != null) {
            val photoUri = user.photoUri()
            // Role priority: the active choir's role, then the user's role, both through
            // canonicalRoleCode, then "god" for is_god users, else empty. With no active choir, a
            // blank user role and is_god true the result is "god".
            val activeRole = response.active_choir?.role?.takeIf { it.isNotBlank() }?.let { canonicalRoleCode(it) }
            val userRole = user.role?.takeIf { it.isNotBlank() }
            val sessionRole = activeRole
                ?: when {
                    !userRole.isNullOrBlank() -> canonicalRoleCode(userRole).orEmpty()
                    user.is_god == true -> "god"
                    else -> ""
                }
            // The previous snapshot and active choir id are wiped before saving, so the bootstrap
            // that follows cannot read another session's cached workspace through
            // readWorkspaceSnapshot.
            sessionManager.clearWorkspaceSnapshot()
            sessionManager.setActiveChoirId(0)
            sessionManager.saveSession(
                user.displayName(),
                user.email.orEmpty(),
                token,
                user.id,
                sessionRole
            )
            // The profile is saved only when a photo exists; the name alone is already stored by
            // saveSession.
            if (photoUri.isNotBlank()) {
                sessionManager.saveProfile(user.displayName(), photoUri)
            }

            ApiClient.token = token
            Log.d(
                "AppState",
                "post_login_push_registration_handoff | has_token=${!token.isNullOrBlank()}"
            )
            // Push registration starts after ApiClient.token holds the new token.
            PushRegistrationManager.registerDevice(sessionManager.applicationContext())
            // active_choir is appended to the list, so normalizeChoirList sees the server's active
            // choir even when choirs omits it.
            val allChoirs = buildList {
                addAll(response.choirs.orEmpty())
                response.active_choir?.let { add(it) }
            }
            val activeChoirId = response.activeChoirId()
            val normalizedChoirs = normalizeChoirList(
                source = allChoirs,
                preferredActiveChoirId = activeChoirId ?: 0,
                preferredActiveChoir = response.active_choir
            )
            // Prefer the server's active choir if listed, then a choir flagged active, then a sole choir.
            val choirId = when {
                // Active id 8 that is listed gives 8; 8 unlisted, no choir flagged active and a
                // single choir 3 gives 3; two unflagged choirs give 0.
                activeChoirId != null &&
                    activeChoirId > 0 &&
                    normalizedChoirs.any { it.resolvedId() == activeChoirId } -> activeChoirId
                normalizedChoirs.any { it.is_active == true } -> normalizedChoirs.first { it.is_active == true }.resolvedId()
                normalizedChoirs.size == 1 -> normalizedChoirs.first().resolvedId()
                else -> 0
            }
            // When choirId is 0, response.active_choir can still supply currentChoir while
            // activeChoirId stays 0.
            val currentChoir = normalizedChoirs.firstOrNull { it.resolvedId() == choirId }
                ?: response.active_choir
            val createdAt = user.created_at?.trim()?.takeIf { it.isNotEmpty() }
            updateState(
                PersistAuthenticatedSessionUpdate(
                    user = user,
                    accountCreatedAt = createdAt,
                    photoUri = photoUri,
                    response = response,
                    credentialPrompt = credentialPrompt,
                    viewModel = this,
                    token = token,
                    normalizedRole = sessionRole,
                    initialChoirs = normalizedChoirs,
                    initialActiveChoirId = choirId,
                    initialActiveChoir = currentChoir
                )
            )
            Log.d("AppState", "google_login | session_state_update | isLoggedIn=true")
            // The state is persisted before bootstrapping, so the session survives even when the
            // bootstrap fails.
            persistSession(_uiState.value)
            // Blocking, so the workspace is resolved before it is shown, and Home is navigated to
            // once it is ready.
            bootstrapSession(promptChoirSelection = promptChoirSelection, blocking = true, navigateHomeAfterReady = true)
            return
        }

        Log.w(
            "AppState",
            "google_login | response_invalid | success=${response.success == true} | status=${response.status.orEmpty()} | token_present=${!token.isNullOrBlank()} | user_present=${user != null}"
        )
        updateState(PersistAuthenticatedSessionMessageUpdate(response, this))
    }

    /**
     * Resolves and applies the workspace in workspaceJob. A blocking bootstrap always replaces the
     * running job; a non-blocking one is dropped while a refresh is marked or a job is active.
     * Success applies the payload and starts the lazy profile refresh; failure goes to
     * BootstrapSessionFailureUpdate with the blocking flag.
     */
    private fun bootstrapSession(
        promptChoirSelection: Boolean,
        blocking: Boolean,
        navigateHomeAfterReady: Boolean,
        workspaceMessage: String? = null
    ) {
        val currentState = _uiState.value
        if (!currentState.isLoggedIn || currentState.accessToken.isNullOrBlank()) return
        if (!blocking) {
            if (currentState.isWorkspaceRefreshing) {
                return
            }
            if (workspaceJob?.isActive == true) {
                return
            }
        }

        workspaceJob?.cancel()
        workspaceJob = viewModelScope.launch {
            updateState(BootstrapSessionStartUpdate(blocking))
            // Set inside the job after the start update, so handleSessionExpired treats any later
            // 401 as a rejected authorization.
            bootstrapAuthorizationAttempted = true
            runCatching {
                resolveAppState(promptChoirSelection)
            }.onSuccess { payload ->
                val renderContinuity = !blocking && currentState.canRenderWorkspaceContext
                // The visible workspace is kept only for a non-blocking refresh whose state from
                // before the job could already render a workspace.
                applyResolvedPayload(
                    payload,
                    navigateHomeAfterReady = navigateHomeAfterReady,
                    preserveVisibleWorkspace = renderContinuity,
                    workspaceMessage = workspaceMessage
                )
                launchLazyProfileRefresh()
            }.onFailure { error ->
                updateState(BootstrapSessionFailureUpdate(blocking, this@AppStateViewModel, error))
            }
            // Stamped after success and failure alike, which throttles the next resume refresh.
            lastWorkspaceForegroundRefreshAt = System.currentTimeMillis()
        }
    }

    /**
     * Builds a BootstrapPayload from the choir list request, the cached snapshot and the current
     * state, fetching permissions or plan separately only when none of those three has them. It
     * then picks the active choir and the gate and merges each workspace field by source priority.
     * Any exception, including the missing-token one, reaches the caller.
     */
    suspend private fun resolveAppState(
        promptSelection: Boolean = false,
        preferredChoirId: Int = 0
    ): BootstrapPayload {
        val current = _uiState.value
        val token = current.accessToken.trim()
        // error() throws IllegalStateException, which the callers' runCatching or catch blocks
        // turn into their failure path.
        if (token.isBlank()) {
            error("No hay sesion autenticada para resolver el estado.")
        }
        ApiClient.token = token

        // Primary fetch: getMyChoirs()
        val myChoirs = ApiClient.apiService.getMyChoirs()

        val cachedSnapshot = withContext(Dispatchers.IO) {
            readWorkspaceSnapshot()
        }

        var permissionsProfile: ProfileResponse? = null
        var planProfile: ProfileResponse? = null
        var capabilities: CapabilityData? = null

        Log.d(
            "AppState",
            "resolveAppState | primary_fetch=getMyChoirs | hasPermissions=${myChoirs.permissions != null} | hasPlan=${myChoirs.plan != null} | snapshotFresh=${cachedSnapshot?.isFresh()} | snapshotMenu=${cachedSnapshot?.menu?.size ?: 0}"
        )

        // Only fetch secondary data if we really don't have workspace permissions from:
        // - getMyChoirs()
        // - local snapshot
        // - current in-memory state
        val hasChoirWorkspace = myChoirs.permissions != null &&
            myChoirs.modules != null &&
            myChoirs.actions != null &&
            !myChoirs.menu.isNullOrEmpty()
        // The snapshot counts only when hasUsableWorkspacePermissions accepts its actions, modules
        // and menu.
        val hasSnapshotWorkspace = cachedSnapshot?.let {
            hasUsableWorkspacePermissions(it.actions, it.modules, it.menu)
        } == true
        val hasMemoryWorkspace = hasUsableWorkspacePermissions(current.actions, current.modules, current.menu)
        // For example, when the response lacks a menu but the snapshot is usable, no permissions
        // request is made.
        val shouldFetchPermissions = !hasChoirWorkspace && !hasSnapshotWorkspace && !hasMemoryWorkspace

        // The plan is fetched only when the response, the snapshot and the state all lack both a
        // plan and a plan status.
        val shouldFetchPlan =
            myChoirs.plan == null &&
                cachedSnapshot?.plan == null &&
                current.plan == null &&
                cachedSnapshot?.planStatus.isNullOrBlank() &&
                current.planStatus.isBlank()

        Log.d(
            "AppState",
            "resolveAppState | should_fetch_permissions=$shouldFetchPermissions (choir=${hasChoirWorkspace} snapshot=${hasSnapshotWorkspace} memory=${hasMemoryWorkspace}) | should_fetch_plan=$shouldFetchPlan"
        )

        // coroutineScope returns only after everything started inside has finished, so the three
        // holders are filled before they are read below.
        val permissionsResult = Ref.ObjectRef<ProfileResponse?>()
        val planResult = Ref.ObjectRef<ProfileResponse?>()
        val capabilitiesResult = Ref.ObjectRef<CapabilityData?>()
        coroutineScope {
            loadResolvedAppState(
                permissionsResult,
                planResult,
                capabilitiesResult,
                shouldFetchPermissions = shouldFetchPermissions,
                shouldFetchPlan = shouldFetchPlan
            )
        }
        permissionsProfile = permissionsResult.element
        planProfile = planResult.element
        capabilities = capabilitiesResult.element

        if (capabilities != null) {
            Log.d(
                "AppState",
                "capabilities fetched | choir=${capabilities.active_choir_id} role=${capabilities.role} is_god=${capabilities.is_god} features=${capabilities.features.keys}"
            )
        }

        // Choirs without a positive id are dropped from the listed choirs; active_choir is
        // appended without that filter.
        val listedChoirs = myChoirs.items()
            .filter { it.resolvedId() > 0 }
        val responseChoirs = buildList {
            addAll(listedChoirs)
            myChoirs.active_choir?.let { add(it) }
        }

        // Previous active choir that the response no longer contains
        val previousActiveChoirId = if (current.activeChoirId > 0) current.activeChoirId else null
        // Holds the previous active id only when the response does not contain it, and is null
        // otherwise.
        val previousActiveChoirPreserved = previousActiveChoirId?.takeIf { candidateId ->
            responseChoirs.none { it.resolvedId() == candidateId }
        }

        val effectiveChoirs = buildList {
            addAll(responseChoirs)
            // Only keep cached choirs if the previous active choir is still in the response
            if (previousActiveChoirPreserved == null) {
                current.activeChoir?.let { add(it) }
                addAll(current.choirs)
            }
        }
        // normalizeChoirList gets the current active id and the response's active_choir, falling
        // back to the current active choir.
        val choirs = normalizeChoirList(effectiveChoirs, current.activeChoirId, myChoirs.active_choir ?: current.activeChoir)

        // Kept only when the previous active id survives into the normalized list.
        val resolvedPreviousActiveChoirId = previousActiveChoirId?.takeIf { candidateId ->
            choirs.any { it.resolvedId() == candidateId }
        }

        // Priority order for resolving activeChoirId:
        // 1) myChoirs.activeChoirId() when positive
        // 2) explicit user selection (preferredChoirId) when listed
        // 3) first listed choir when the previous active choir is missing from the response
        // 4) previous activeChoirId when still listed
        // 5) the only choir, else 0
        var restoredChoirId = if (previousActiveChoirPreserved != null) {
            // For example, previous choir 7 and a response listing only 3 and 5: the cached choirs
            // are not merged and restoredChoirId becomes the first normalized choir's id when
            // positive.
            choirs.firstOrNull()?.resolvedId()?.takeIf { it > 0 }
        } else {
            null
        }
        val explicitChoirSelectionTarget = preferredChoirId.takeIf { candidateId ->
            candidateId > 0 && choirs.any { it.resolvedId() == candidateId }
        }
        // A listed preferredChoirId overrides that fallback, but the backend's own positive active
        // id still wins below.
        if (explicitChoirSelectionTarget != null) {
            restoredChoirId = explicitChoirSelectionTarget
        }
        val backendActiveChoirId = myChoirs.activeChoirId()?.takeIf { it > 0 }
        // Backend id absent, no restored choir, previous 4 still listed gives 4; without any of
        // these, exactly one choir gives its id, otherwise 0.
        val resolvedActiveChoirId = backendActiveChoirId
            ?: restoredChoirId
            ?: resolvedPreviousActiveChoirId
            ?: if (choirs.size == 1) {
                choirs.first().resolvedId()
            } else {
                0
            }
        // The response's active_choir wins even when it differs from resolvedActiveChoirId;
        // canonicalActiveChoir below prefers the normalized entry that matches the resolved id.
        val activeChoir = myChoirs.active_choir
            ?: choirs.firstOrNull { it.resolvedId() == restoredChoirId }
            ?: choirs.firstOrNull { it.resolvedId() == resolvedActiveChoirId }
        val canonicalChoirs = normalizeChoirList(choirs, resolvedActiveChoirId, activeChoir)
        val canonicalActiveChoir = canonicalChoirs.firstOrNull { it.resolvedId() == resolvedActiveChoirId }
            ?: activeChoir

        // The largest of the server's count, the list size and has_choirs as 1. Count 0, two
        // listed, has_choirs true gives 2; count 0, empty list, has_choirs true gives 1, which
        // reaches the missing-list branches below.
        val choirsCount = listOf(
            myChoirs.choirsCount(),
            canonicalChoirs.size,
            if (myChoirs.has_choirs == true) 1 else 0
        ).maxOrNull() ?: canonicalChoirs.size
        // post_login_destination wins over entry_mode when non-blank, and the value is trimmed and
        // lower-cased, so " Selector " matches "selector".
        val destination = listOf(
            myChoirs.post_login_destination,
            myChoirs.entry_mode
        ).firstOrNull { !it.isNullOrBlank() }?.trim()?.lowercase().orEmpty()
        val requiresSelector = myChoirs.effectiveRequiresChoirSelection()
        // A restored choir always cancels the selector requirement.
        val selectorRequired = restoredChoirId == null &&
            (requiresSelector || destination == "selector")

        val canEnterHome = myChoirs.can_enter_home == true

        // Branches are checked in order, so the demographics requirement beats everything else and
        // an empty choir count beats any list.
        val resolution = when {
            // Perfil incompleto: forzar completado antes de choir/home.
            myChoirs.effectiveNeedsProfileDemographics() -> {
                WorkspaceResolution(
                    gate = AppGate.CompleteProfile,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = resolvedActiveChoirId,
                    activeChoir = canonicalActiveChoir,
                    reason = "profile_demographics_required"
                )
            }

            // Sin coros pero con can_enter_home del backend: Home con estado vacío.
            choirsCount <= 0 && canEnterHome -> {
                WorkspaceResolution(
                    gate = AppGate.Ready,
                    resolvedChoirs = emptyList(),
                    choirsCount = choirsCount,
                    activeChoirId = 0,
                    activeChoir = null,
                    reason = "god_home_without_choirs"
                )
            }

            choirsCount <= 0 -> {
                WorkspaceResolution(
                    gate = AppGate.Onboarding,
                    resolvedChoirs = emptyList(),
                    choirsCount = choirsCount,
                    activeChoirId = 0,
                    activeChoir = null,
                    reason = "no_choirs_assigned"
                )
            }

            // Either measure equal to 1 auto-enters; with several listed but a count of 1 the
            // first normalized choir is taken.
            canonicalChoirs.size == 1 || choirsCount == 1 -> {
                val onlyChoir = canonicalChoirs.firstOrNull()
                WorkspaceResolution(
                    gate = AppGate.Ready,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = onlyChoir?.resolvedId() ?: resolvedActiveChoirId,
                    activeChoir = onlyChoir ?: canonicalActiveChoir,
                    reason = "single_choir_auto_enter"
                )
            }

            // The count says choirs exist but none are listed: Ready when there is a resolved id
            // or can_enter_home, otherwise the error branch below.
            canonicalChoirs.isEmpty() && choirsCount > 0 && (resolvedActiveChoirId > 0 || canEnterHome) -> {
                // Con active_choir_id o can_enter_home pero sin lista de coros: entrar sin selector
                WorkspaceResolution(
                    gate = AppGate.Ready,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = resolvedActiveChoirId,
                    activeChoir = canonicalActiveChoir,
                    reason = "active_choir_ready_without_choir_list"
                )
            }

            canonicalChoirs.isEmpty() && choirsCount > 0 -> {
                WorkspaceResolution(
                    gate = AppGate.Error,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = 0,
                    activeChoir = null,
                    reason = "choirs_detected_but_list_missing",
                    errorMessage = text(R.string.app_state_workspace_choirs_detected_but_missing)
                )
            }

            // A restored or explicitly preferred listed choir enters Ready before any selector
            // check.
            restoredChoirId != null -> {
                val restoredChoir = canonicalChoirs.firstOrNull { it.resolvedId() == restoredChoirId }
                WorkspaceResolution(
                    gate = AppGate.Ready,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = restoredChoirId,
                    activeChoir = restoredChoir ?: canonicalActiveChoir,
                    reason = "requested_choir_ready"
                )
            }

            // && binds tighter than ||, so selectorRequired alone picks the selector, while
            // promptSelection also needs more than one choir.
            selectorRequired || promptSelection && canonicalChoirs.size > 1 -> {
                WorkspaceResolution(
                    gate = AppGate.SelectChoir,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = resolvedActiveChoirId,
                    activeChoir = canonicalActiveChoir,
                    reason = if (selectorRequired) {
                        "backend_requires_choir_selection"
                    } else {
                        "prompt_selection_after_login"
                    }
                )
            }

            // Without a selector demand a positive resolved id enters Ready; otherwise the else
            // branch sends several choirs with no active one to the selector.
            resolvedActiveChoirId > 0 -> {
                WorkspaceResolution(
                    gate = AppGate.Ready,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = resolvedActiveChoirId,
                    activeChoir = canonicalActiveChoir,
                    reason = "active_choir_ready"
                )
            }

            else -> {
                WorkspaceResolution(
                    gate = AppGate.SelectChoir,
                    resolvedChoirs = canonicalChoirs,
                    choirsCount = choirsCount,
                    activeChoirId = 0,
                    activeChoir = null,
                    reason = "multiple_choirs_without_active_selection"
                )
            }
        }

        Log.d(
            "AppState",
            "resolveAppState | secondary_fetch permissions=${permissionsProfile != null} plan=${planProfile != null}"
        )

        // Role from the active choir's role, else the stored user role, both through
        // canonicalRoleCode; else empty.
        val resolvedRole = when {
            !canonicalActiveChoir?.role.isNullOrBlank() -> canonicalRoleCode(canonicalActiveChoir?.role)
            current.userRole.isNotBlank() -> canonicalRoleCode(current.userRole)
            else -> ""
        }

        // Each field takes the first non-null source: the separate permissions or plan request,
        // the choir response, the active choir (permissions only), the snapshot, then the current
        // state. Empty snapshot and state menus are skipped, and the menu defaults to empty.
        val mergedPermissions = permissionsProfile?.permissions
            ?: myChoirs.permissions
            ?: canonicalActiveChoir?.permissions
            ?: cachedSnapshot?.permissions
            ?: current.permissions
        val mergedActions = permissionsProfile?.actions
            ?: myChoirs.actions
            ?: cachedSnapshot?.actions
            ?: current.actions
        val mergedModules = permissionsProfile?.modules
            ?: myChoirs.modules
            ?: cachedSnapshot?.modules
            ?: current.modules
        val mergedMenu = permissionsProfile?.menu
            ?: myChoirs.menu
            ?: cachedSnapshot?.menu?.takeIf { it.isNotEmpty() }
            ?: current.menu.takeIf { it.isNotEmpty() }
            ?: emptyList()
        val mergedPlan = planProfile?.plan
            ?: myChoirs.plan
            ?: cachedSnapshot?.plan
            ?: current.plan
        val mergedPlanStatus = planProfile?.plan_status
            ?: myChoirs.plan_status
            ?: cachedSnapshot?.planStatus
            ?: current.planStatus

        Log.d(
            "AppState",
            "resolveAppState | activeChoirId=${canonicalActiveChoir?.resolvedId() ?: resolution.activeChoirId} | resolvedRole=$resolvedRole | permissions=$mergedPermissions"
        )
        // Only used for logging; a snapshot whose permissions equal a default ChoirPermissions is
        // reported as memory.
        val permissionsSource = when {
            permissionsProfile?.permissions != null -> "network/permissions"
            myChoirs.permissions != null -> "choir_response"
            canonicalActiveChoir?.permissions != null -> "choir_object"
            cachedSnapshot?.permissions != null && cachedSnapshot.permissions != ChoirPermissions() -> "snapshot"
            else -> "memory"
        }
        val planSource = when {
            planProfile?.plan != null -> "network/plan"
            myChoirs.plan != null -> "choir_response"
            cachedSnapshot?.plan != null -> "snapshot"
            else -> "memory"
        }
        // The payload's user id, name, email and photo come from the current state, not from this
        // request; its menu keeps only entries with a non-blank id.
        Log.d(
            "AppState",
            "bootstrap_state choirsCount=${resolution.choirsCount} listedChoirs=${canonicalChoirs.size} activeChoirId=${resolution.activeChoirId} gate=${resolution.gate} reason=${resolution.reason} | perm_src=$permissionsSource plan_src=$planSource"
        )

        // The payload carries resolvedActiveChoirId, not resolution.activeChoirId. The two differ
        // when a branch sets 0 (onboarding, missing list) or the single-choir branch substitutes
        // its own id.
        return BootstrapPayload(
            userId = current.userId,
            userName = current.userName,
            userEmail = current.userEmail,
            userPhotoUri = current.profilePhotoUri,
            userRole = resolvedRole,
            choirs = canonicalChoirs,
            choirsCount = resolution.choirsCount,
            backendActiveChoirId = resolvedActiveChoirId,
            activeChoir = canonicalActiveChoir,
            permissions = mergedPermissions,
            actions = mergedActions,
            modules = mergedModules,
            menu = mergedMenu.filter { it.id?.isNotBlank() == true },
            planStatus = mergedPlanStatus.orEmpty(),
            plan = mergedPlan,
            capabilities = capabilities ?: current.capabilities,
            resolution = resolution
        )
    }

    /**
     * Turns a payload into the applied state: picks the final active choir and gate, may ask the
     * server to activate that choir and re-enter with its response, then updates and persists the
     * session and snapshot, and reloads the central nav attendance event once a choir is ready.
     */
    private suspend fun applyResolvedPayload(
        payload: BootstrapPayload,
        navigateHomeAfterReady: Boolean,
        allowRemoteActivation: Boolean = true,
        preserveVisibleWorkspace: Boolean = false,
        preferredChoirId: Int = 0,
        workspaceMessage: String? = null,
        workspaceRecoveryNoticeMessage: String? = null,
        workspaceRecoveryNoticeKey: String? = null
    ) {
        val resolution = payload.resolution
        val currentState = _uiState.value
        // isOnboarding needs both a non-positive count and the Onboarding gate; the separate
        // Onboarding checks below also cover an Onboarding gate with a positive count.
        val isOnboarding = resolution.choirsCount <= 0 && resolution.gate == AppGate.Onboarding
        val resolvedChoirs = normalizeChoirList(
            source = payload.choirs,
            preferredActiveChoirId = resolution.activeChoirId,
            preferredActiveChoir = payload.activeChoir
        )
        val matchedActiveChoir = resolvedChoirs.firstOrNull { it.resolvedId() == resolution.activeChoirId }
            ?: payload.activeChoir
        // Fallback chain: the resolution's id, then the matched choir's id, then a sole choir's
        // id.
        val effectiveActiveChoirId: Int = when {
            isOnboarding -> 0
            resolution.gate == AppGate.Onboarding -> 0
            resolution.activeChoirId > 0 -> resolution.activeChoirId
            matchedActiveChoir != null && matchedActiveChoir.resolvedId() > 0 -> matchedActiveChoir.resolvedId()
            resolvedChoirs.size == 1 -> resolvedChoirs.first().resolvedId()
            else -> 0
        }
        // Outside onboarding, an empty resolved list keeps the current choirs instead of showing
        // none.
        val finalChoirs = when {
            isOnboarding -> emptyList()
            resolvedChoirs.isNotEmpty() -> resolvedChoirs
            else -> currentState.choirs
        }
        val preferredResolvedChoirId = preferredChoirId.takeIf { it > 0 && finalChoirs.any { choir -> choir.resolvedId() == it } }
        // For example, resolution id 0 with preferred 9 listed gives 9; with no preferred id but a
        // preserved workspace with pending choir 6 it gives 6, then the current active id, then a
        // sole choir.
        val finalEffectiveActiveChoirId = when {
            isOnboarding -> 0
            resolution.gate == AppGate.Onboarding -> 0
            effectiveActiveChoirId > 0 -> effectiveActiveChoirId
            preferredResolvedChoirId != null -> preferredResolvedChoirId
            preserveVisibleWorkspace && currentState.pendingChoirId > 0 -> currentState.pendingChoirId
            preserveVisibleWorkspace && currentState.activeChoirId > 0 -> currentState.activeChoirId
            finalChoirs.size == 1 -> finalChoirs.first().resolvedId()
            else -> 0
        }
        val activeChoir = when {
            isOnboarding -> null
            else -> finalChoirs.firstOrNull { it.resolvedId() == finalEffectiveActiveChoirId }
                ?: matchedActiveChoir
                ?: payload.activeChoir
                ?: currentState.activeChoir
        }
        // Preserving the visible workspace with a positive id forces Ready even over a SelectChoir
        // or Error resolution; onboarding and profile completion are never overridden.
        val nextGate = when {
            isOnboarding -> AppGate.Onboarding
            resolution.gate == AppGate.Onboarding -> AppGate.Onboarding
            resolution.gate == AppGate.CompleteProfile -> AppGate.CompleteProfile
            preserveVisibleWorkspace &&
                finalEffectiveActiveChoirId > 0 -> AppGate.Ready
            else -> resolution.gate
        }
        // Runs at most once per apply because the recursive call passes allowRemoteActivation
        // false. For example, final id 12 with backendActiveChoirId 0 sends setActiveChoir(12).
        if (allowRemoteActivation &&
            resolution.gate == AppGate.Ready &&
            finalEffectiveActiveChoirId > 0 &&
            payload.backendActiveChoirId != finalEffectiveActiveChoirId
        ) {
            runCatching {
                ApiClient.apiService.setActiveChoir(ActiveChoirRequest(choir_id = finalEffectiveActiveChoirId))
            }.onSuccess { activationResponse ->
                // Usa la respuesta de activación directamente
                val merged = mergeActivationResponse(payload, activationResponse, finalEffectiveActiveChoirId)
                applyResolvedPayload(
                    payload = merged,
                    navigateHomeAfterReady = navigateHomeAfterReady,
                    allowRemoteActivation = false,
                    preserveVisibleWorkspace = preserveVisibleWorkspace,
                    preferredChoirId = finalEffectiveActiveChoirId,
                    workspaceMessage = workspaceMessage,
                    workspaceRecoveryNoticeMessage = workspaceRecoveryNoticeMessage,
                    workspaceRecoveryNoticeKey = workspaceRecoveryNoticeKey
                )
                // onSuccess is inline, so this return leaves applyResolvedPayload; the recursive
                // call has already updated and persisted the state. On failure the unmerged
                // payload is applied below.
                return
            }.onFailure { error ->
                Log.w(
                    "AppState",
                    "remote_choir_activation_failed choirId=$finalEffectiveActiveChoirId message=${error.message.orEmpty()}",
                    error
                )
            }
        }
        // currentState was read at the start, before any activation request.
        updateState(
            ApplyResolvedPayloadUpdate(
                payload = payload,
                current = currentState,
                effectiveGate = nextGate,
                fallbackChoirs = finalChoirs,
                effectiveActiveChoirId = finalEffectiveActiveChoirId,
                effectiveActiveChoir = activeChoir,
                navigateHomeAfterReady = navigateHomeAfterReady,
                workspaceMessage = workspaceMessage,
                resolution = resolution,
                workspaceRecoveryNoticeMessage = workspaceRecoveryNoticeMessage,
                workspaceRecoveryNoticeKey = workspaceRecoveryNoticeKey
            )
        )
        // Session and snapshot are persisted after every apply, including non-Ready gates.
        persistSession(_uiState.value)
        persistWorkspaceSnapshot(_uiState.value)
        // The central nav attendance event reloads in its own coroutine once a choir is ready.
        if (nextGate == AppGate.Ready && finalEffectiveActiveChoirId > 0) {
            viewModelScope.launch {
                refreshCentralNavAttendanceAfterApply()
            }
        }
    }

    // Combina la respuesta de activación con el payload existente.
    // Si un campo clave viene nulo lo conserva del payload previo.
    private fun mergeActivationResponse(
        payload: BootstrapPayload,
        activationResponse: ChoirResponse,
        activatedChoirId: Int
    ): BootstrapPayload {
        // Resolver active_choir: del response si viene, o buscar en items por id
        val resolvedActiveChoir = activationResponse.active_choir
            ?: activationResponse.items().firstOrNull { it.resolvedId() == activatedChoirId }
            ?: payload.choirs.firstOrNull { it.resolvedId() == activatedChoirId }
            ?: payload.activeChoir

        // Without any choir for the activated id the payload is returned unchanged, keeping its
        // earlier backendActiveChoirId.
        if (resolvedActiveChoir == null) {
            Log.w("AppState", "mergeActivationResponse | choir not resolved for id=$activatedChoirId - using original payload as-is")
            return payload
        }

        val responseChoirs = activationResponse.items().filter { it.resolvedId() > 0 }
        // The activation's list replaces the payload's only when it has choirs with positive ids;
        // both active choir entries are appended, so the same choir can appear more than once
        // before normalizeChoirList.
        val mergedList = mutableListOf<Choir>().apply {
            if (responseChoirs.isNotEmpty()) {
                addAll(responseChoirs)
            } else {
                addAll(payload.choirs)
            }
            activationResponse.active_choir?.let { add(it) }
            add(resolvedActiveChoir)
        }

        val normalizedChoirs = normalizeChoirList(
            source = mergedList,
            preferredActiveChoirId = activatedChoirId,
            preferredActiveChoir = resolvedActiveChoir
        )

        val resolvedPermissions = activationResponse.permissions ?: payload.permissions
        val resolvedActions = activationResponse.actions ?: payload.actions
        val resolvedModules = activationResponse.modules ?: payload.modules
        // The activation menu is used only when it keeps entries with non-blank ids; a blank plan
        // status also falls back to the payload's.
        val resolvedMenu = activationResponse.menu?.filter { !it.id.isNullOrBlank() }?.takeIf { it.isNotEmpty() } ?: payload.menu
        val resolvedPlan = activationResponse.plan ?: payload.plan
        val resolvedPlanStatus = activationResponse.plan_status?.takeIf { it.isNotBlank() } ?: payload.planStatus
        val resolvedUserRole = resolvedActiveChoir.role?.takeIf { it.isNotBlank() }?.let { canonicalRoleCode(it) } ?: payload.userRole
        // The count never drops below the payload's; activation count 0, three normalized choirs
        // and payload count 2 give 3.
        val resolvedChoirsCount = maxOf(activationResponse.choirsCount(), normalizedChoirs.size, payload.choirsCount)

        Log.d("AppState", "mergeActivationResponse | activatedChoirId=$activatedChoirId | overwrote_permissions=${activationResponse.permissions != null} | overwrote_actions=${activationResponse.actions != null} | overwrote_modules=${activationResponse.modules != null} | overwrote_menu=${!activationResponse.menu.isNullOrEmpty()} | overwrote_plan=${activationResponse.plan != null}")

        // The resolution keeps its gate and reason; only its choirs, count and active choir are
        // replaced.
        return payload.copy(
            userRole = resolvedUserRole,
            choirs = normalizedChoirs,
            choirsCount = resolvedChoirsCount,
            backendActiveChoirId = activatedChoirId,
            activeChoir = resolvedActiveChoir,
            permissions = resolvedPermissions,
            actions = resolvedActions,
            modules = resolvedModules,
            menu = resolvedMenu,
            planStatus = resolvedPlanStatus,
            plan = resolvedPlan,
            resolution = payload.resolution.copy(
                resolvedChoirs = normalizedChoirs,
                choirsCount = resolvedChoirsCount,
                activeChoirId = activatedChoirId,
                activeChoir = resolvedActiveChoir
            )
        )
    }

    /**
     * Cancels both jobs and resets every flag before clearing the stored session and ApiClient,
     * then replaces the state with a fresh logged-out one. The state is assigned directly, so
     * normalized() is not applied here as it is in updateState.
     */
    private fun clearLocalSession(message: String? = null) {
        workspaceJob?.cancel()
        workspaceJob = null
        choirRecoveryJob?.cancel()
        choirRecoveryJob = null
        isRecoveringWorkspace = false
        isLazyProfileRefreshInFlight = false
        bootstrapAuthorizationAttempted = false
        lastProcessedVerificationToken = null
        lastWorkspaceForegroundRefreshAt = 0L
        sessionManager.logout()
        ApiClient.clearSession()
        // Reset to a fresh logged-out state on the login screen
        _uiState.value = createInitialState(sessionManager).copy(
            gate = AppGate.Login,
            selectedDestination = AppDestination.Home,
            isLoading = false,
            isWorkspaceRefreshing = false,
            errorMessage = message,
            authScreen = AuthScreen.Login,
            registrationEmail = "",
            registrationFieldErrors = emptyMap()
        )
    }

    /**
     * Writes nothing unless logged in with a non-blank token. The profile is saved with whatever
     * photo the state holds, and the active choir id is stored as is, including 0.
     */
    private fun persistSession(state: AppUiState) {
        if (state.isLoggedIn && state.accessToken.isNotBlank()) {
            sessionManager.saveSession(
                name = state.userName,
                email = state.userEmail,
                token = state.accessToken,
                userId = state.userId,
                role = state.userRole
            )
            // Salva il profilo (nome e foto)
            sessionManager.saveProfile(
                name = state.userName,
                photoUri = state.profilePhotoUri
            )
            sessionManager.setActiveChoirId(state.activeChoirId)
        }
    }

    private fun persistWorkspaceSnapshot(state: AppUiState) {
        // The cache is null when the workspace can't be rendered or the user is logged out, and it
        // is still handed to writeWorkspaceSnapshot, which then clears the stored one.
        val cache = if (state.canRenderWorkspaceContext && state.isLoggedIn) {
            WorkspaceSnapshotCache(
                choirs = state.choirs,
                activeChoirId = state.activeChoirId,
                activeChoir = state.activeChoir,
                modules = state.modules,
                actions = state.actions,
                permissions = state.permissions,
                menu = state.menu,
                planStatus = state.planStatus,
                plan = state.plan
            )
        } else {
            null
        }
        // The write runs on the IO dispatcher in viewModelScope, off the calling thread.
        viewModelScope.launch(Dispatchers.IO) {
            this@AppStateViewModel.writeWorkspaceSnapshot(cache)
        }
    }

    /**
     * Every transform's result passes through normalized(). MutableStateFlow.update may call the
     * transform more than once when another writer changes the state at the same moment, so a
     * transform can run again against the newer state.
     */
    internal fun updateState(transform: (AppUiState) -> AppUiState) {
        _uiState.update { current -> transform(current).normalized() }
    }

    /**
     * Server message first; otherwise 401 and 403 get the session-expired and access-denied texts,
     * and other HTTP codes or messageless errors get the refresh error text.
     */
    internal fun toWorkspaceMessage(error: Throwable): String {
        if (error is HttpException) {
            val backendMessage = extractBackendMessageFromException(error)
            if (backendMessage != null) {
                return backendMessage
            }
            return when (error.response()?.code()) {
                401 -> text(com.quatetra.app.R.string.app_state_workspace_session_expired)
                403 -> text(com.quatetra.app.R.string.app_state_workspace_access_denied)
                else -> text(com.quatetra.app.R.string.app_state_workspace_refresh_error)
            }
        }
        return error.message?.takeIf { it.isNotBlank() } ?: text(
            com.quatetra.app.R.string.app_state_workspace_refresh_error
        )
    }

    /**
     * Replaces the session-expired callback with OnClearedNoop and the forbidden callback with
     * null, so ApiClient stops calling this instance, then cancels the recovery job and resets its
     * flags. Other viewModelScope coroutines, workspaceJob included, are cancelled with the scope
     * when the ViewModel is cleared.
     */
    override fun onCleared() {
        ApiClient.setSessionExpiredCallback(OnClearedNoop)
        ApiClient.setForbiddenChoirContextCallback(null)
        choirRecoveryJob?.cancel()
        choirRecoveryJob = null
        isRecoveringWorkspace = false
        isLazyProfileRefreshInFlight = false
        super.onCleared()
    }
}
