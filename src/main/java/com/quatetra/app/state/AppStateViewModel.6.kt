package com.quatetra.app.state

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.Choir
import com.quatetra.app.network.LoginResponse
import com.quatetra.app.push.PushRegistrationManager
import com.quatetra.app.session.SavedCredentials
import com.quatetra.app.session.SessionManager
import com.quatetra.app.ui.canonicalRoleCode
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Excerpt of AppStateViewModel: this part handles the sign-in result, saving the session
// and choosing the active choir, and starts the workspace bootstrap coroutine.
// Members used here but declared in other parts:
//   private fun launchLazyProfileRefresh()
//   private suspend fun resolveAppState(promptChoirSelection: Boolean, attempt: Int = 0): BootstrapPayload
//   private suspend fun applyResolvedPayload(payload: BootstrapPayload, navigateHome: Boolean, refreshProfile: Boolean = false, renderWorkspace: Boolean = false, retryCount: Int = 0, workspaceMessage: String? = null, accessToken: String? = null, choirId: String? = null)
//   private fun persistSession(state: AppUiState)
//   fun updateState(transform: (AppUiState) -> AppUiState)
class AppStateViewModel(
    private val sessionManager: SessionManager
) : ViewModel() {
    private val _uiState = MutableStateFlow(
        AppUiState(
            currentChoir = Choir(
                id = 0,
                name = "Choirs",
                location = "",
                color = "#4F46E5",
                role = "member"
            )
        )
    )
    private var workspaceJob: Job? = null
    @Volatile
    private var bootstrapAuthorizationAttempted: Boolean = false
    private var lastWorkspaceForegroundRefreshAt: Long = 0L

    private fun persistAuthenticatedSession(
        response: LoginResponse,
        credential: SavedCredentials,
        promptChoirSelection: Boolean
    ) {
        val token = response.authToken()
        val user = response.authUser()
        // Only presence flags are logged, never the token values.
        Log.d(
            "AppState",
            "google_login | response_received | success=${response.success == true} | status=${response.status.orEmpty()} | token_present=${!token.isNullOrBlank()} | access_token_present=${!response.access_token.isNullOrBlank()} | user_present=${user != null}"
        )
        // A login counts only with a success status, a non-blank token and a user. Anything else
        // shows the server message or "Login failed."
        if (response.isSuccessful && !token.isNullOrBlank() && user != null) {
            val photoUri = user.photoUri()
            val activeRole = response.active_choir?.role?.takeIf { it.isNotBlank() }?.let(::canonicalRoleCode)
            val userRole = user.role?.takeIf { it.isNotBlank() }
            // Role precedence: the active choir's role, then the user's own role, then "god" for
            // god users, else empty. A user role that canonicalRoleCode does not recognise becomes
            // empty rather than falling through to the god check.
            val sessionRole = activeRole
                ?: when {
                    !userRole.isNullOrBlank() -> canonicalRoleCode(userRole).orEmpty()
                    user.is_god == true -> "god"
                    else -> ""
                }
            // The previous account's workspace snapshot and choir selection are cleared before the
            // new session is saved, so nothing from an earlier sign-in carries into this one.
            sessionManager.clearWorkspaceSnapshot()
            sessionManager.setActiveChoirId(0)
            sessionManager.saveSession(
                user.displayName(),
                user.email.orEmpty(),
                token,
                user.id,
                sessionRole
            )
            if (photoUri.isNotBlank()) {
                sessionManager.saveProfile(user.displayName(), photoUri)
            }

            ApiClient.token = token
            Log.d(
                "AppState",
                "post_login_push_registration_handoff | has_token=${!token.isNullOrBlank()}"
            )
            PushRegistrationManager.registerDevice(sessionManager.applicationContext())
            // The active choir is appended even if it already appears in choirs.
            // normalizeChoirList receives both copies.
            val allChoirs = buildList {
                addAll(response.choirs.orEmpty())
                response.active_choir?.let { add(it) }
            }
            val activeChoirId = response.activeChoirId()
            val normalizedChoirs = normalizeChoirList(
                choirs = allChoirs,
                activeChoirId = activeChoirId ?: 0,
                fallbackChoir = response.active_choir
            )
            // Prefer the server's active choir if listed, then a choir flagged active, then a sole choir.
            val choirId = when {
                // Example: activeChoirId 7 with listed choirs 3 and 5, none flagged active, gives
                // 0. The user then has no active choir until one is chosen.
                activeChoirId != null &&
                    activeChoirId > 0 &&
                    normalizedChoirs.any { it.resolvedId() == activeChoirId } -> activeChoirId
                normalizedChoirs.any { it.is_active == true } -> normalizedChoirs.first { it.is_active == true }.resolvedId()
                normalizedChoirs.size == 1 -> normalizedChoirs.first().resolvedId()
                else -> 0
            }
            // When choirId is 0, response.active_choir can still supply currentChoir and choirName
            // while activeChoirId stays 0.
            val currentChoir = normalizedChoirs.firstOrNull { it.resolvedId() == choirId }
                ?: response.active_choir
            val createdAt = user.created_at?.trim()?.takeIf { it.isNotEmpty() }
            updateState { currentState ->
                currentState.copy(
                    hasCompletedStartupFlow = true,
                    isLoggedIn = true,
                    isLoggingIn = false,
                    isCheckingAuth = false,
                    isBootstrapping = true,
                    loginScreenState = LoginScreenState.LOADING,
                    lastAuthFailureMessage = null,
                    userEmail = user.email.orEmpty(),
                    userDisplayName = user.displayName(),
                    userId = user.id,
                    accessToken = token,
                    role = sessionRole,
                    userCreatedAt = createdAt.orEmpty(),
                    userProfile = UserProfile(
                        name = user.displayName(),
                        photoUri = photoUri.takeIf { it.isNotBlank() },
                        role = user.role,
                        choirId = choirId,
                        choirName = currentChoir?.resolvedName,
                        email = user.email.orEmpty(),
                        birthday = user.startDate,
                        voice = user.voice
                    ),
                    choirs = normalizedChoirs,
                    activeChoirId = choirId,
                    currentChoir = currentChoir,
                    userChoirs = normalizedChoirs.map { it.resolvedName }
                )
            }
            Log.d("AppState", "google_login | session_state_update | isLoggedIn=true")
            // This runs after updateState so the persisted snapshot includes the fields just set.
            persistSession(_uiState.value)
            // A blocking bootstrap skips the refresh guards and cancels any workspace job already
            // running.
            bootstrapSession(promptChoirSelection = promptChoirSelection, blocking = true, navigateHomeAfterReady = true)
            return
        }

        Log.w(
            "AppState",
            "google_login | response_invalid | success=${response.success == true} | status=${response.status.orEmpty()} | token_present=${!token.isNullOrBlank()} | user_present=${user != null}"
        )
        updateState {
            it.copy(
                isLoggingIn = false,
                isBootstrapping = false,
                loginScreenState = LoginScreenState.ERROR,
                lastAuthFailureMessage = response.message ?: "Login failed."
            )
        }
    }

    private fun bootstrapSession(
        promptChoirSelection: Boolean,
        blocking: Boolean,
        navigateHomeAfterReady: Boolean,
        workspaceMessage: String? = null
    ) {
        val currentState = _uiState.value
        // Without a signed-in state and a non-blank token there is nothing to bootstrap.
        if (!currentState.isLoggedIn || currentState.accessToken.isNullOrBlank()) return
        // Non-blocking refreshes are dropped while another refresh or workspace job is in
        // progress. Blocking calls always restart.
        if (!blocking) {
            if (currentState.isWorkspaceRefreshing) {
                return
            }
            if (workspaceJob?.isActive == true) {
                return
            }
        }

        // Only one workspace job runs at a time. A newer bootstrap replaces the older one.
        workspaceJob?.cancel()
        workspaceJob = viewModelScope.launch {
            updateState {
                it.copy(
                    loginScreenState = LoginScreenState.LOADING,
                    isBootstrapping = blocking,
                    isWorkspaceRefreshing = !blocking,
                    lastAuthFailureMessage = null
                )
            }
            // This is set before resolving, so it stays true even when resolution fails.
            bootstrapAuthorizationAttempted = true
            runCatching {
                resolveAppState(promptChoirSelection)
            }.onSuccess { payload ->
                val renderContinuity = !blocking && currentState.canRenderWorkspaceContext
                applyResolvedPayload(
                    payload,
                    navigateHome = navigateHomeAfterReady,
                    renderWorkspace = renderContinuity,
                    workspaceMessage = workspaceMessage
                )
                launchLazyProfileRefresh()
            }.onFailure { error ->
                updateState {
                    val message = error.message ?: "Could not reach server."
                    // If a workspace, login shell or choir picker can still be shown, a failure
                    // keeps the screen READY instead of ERROR. The message is hidden only when the
                    // login shell is required.
                    val preserveWorkspace = it.canRenderWorkspaceContext ||
                            it.isLoginShellRequired ||
                            it.pendingChoirSelection
                    it.copy(
                        isBootstrapping = false,
                        isWorkspaceRefreshing = false,
                        loginScreenState = when {
                            preserveWorkspace -> LoginScreenState.READY
                            else -> LoginScreenState.ERROR
                        },
                        lastAuthFailureMessage = when {
                            preserveWorkspace && it.isLoginShellRequired -> null
                            else -> message
                        }
                    )
                }
            }
            // This is stamped after both success and failure.
            lastWorkspaceForegroundRefreshAt = System.currentTimeMillis()
        }
    }

}
