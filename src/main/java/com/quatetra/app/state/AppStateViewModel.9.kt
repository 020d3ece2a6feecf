package com.quatetra.app.state

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.network.ApiClient
import com.quatetra.app.session.CredentialStore
import com.quatetra.app.session.SessionManager
import com.quatetra.app.session.WorkspaceSnapshotCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import retrofit2.HttpException

class AppStateViewModel(
    application: Application
) : ViewModel() {

    @Volatile
    private var bootstrapAuthorizationAttempted: Boolean = false
    private var choirRecoveryJob: Job? = null
    @Volatile
    private var isLazyProfileRefreshInFlight: Boolean = false
    @Volatile
    private var isRecoveringWorkspace: Boolean = false
    private var lastProcessedVerificationToken: String? = null
    private var lastWorkspaceForegroundRefreshAt: Long = 0L
    private var workspaceJob: Job? = null

    internal val sessionManager = SessionManager(application)
    internal val credentialStore = CredentialStore(application)

    /**
     * Built from sessionManager, so this must stay declared after sessionManager; property
     * initializers run in declaration order.
     */
    private val _uiState: MutableStateFlow<AppUiState> = MutableStateFlow(createInitialState(sessionManager))

    private fun clearLocalSession(message: String) {
        // Jobs are cancelled and flags reset before the session is cleared, so a later login
        // starts with no leftover work, token or refresh timestamp.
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
        credentialStore.revokeSavedDeviceAccess()
        // Reset to a fresh logged-out state on the login screen
        _uiState.value = createInitialState(sessionManager).copy(
            gate = AppGate.Login,
            pendingInviteCode = null,
            currentDestination = AppDestination.Home,
            isWorkspaceLoading = false,
            isRefreshing = false,
            errorMessage = message,
            isSubmitting = false,
            infoMessage = null,
            authScreen = AuthScreen.Login,
            loginEmail = "",
            loginPassword = "",
            fieldErrors = emptyMap()
        )
    }

    private fun persistSession(state: AppUiState) {
        // Nothing is written, and nothing is cleared, unless logged in with a non-blank token.
        if (state.isLoggedIn && state.accessToken.isNotBlank()) {
            sessionManager.saveSession(
                name = state.userName,
                email = state.userEmail,
                token = state.accessToken,
                userId = state.userId,
                userRole = state.userRole
            )
            // Salva il profilo (nome e foto)
            sessionManager.saveProfile(
                displayName = state.userName,
                photoUri = state.profilePhotoUri
            )
            sessionManager.setActiveChoirId(state.activeChoirId)
        }
    }

    private fun persistWorkspaceSnapshot(state: AppUiState) {
        // The cache is null when the workspace can't be rendered or the user is logged out, and it
        // is still handed to persistWorkspaceSnapshotCache.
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
        // The snapshot is taken on the calling thread; only the write moves to IO.
        viewModelScope.launch(Dispatchers.IO) {
            this@AppStateViewModel.persistWorkspaceSnapshotCache(cache)
        }
    }

    internal fun updateState(transform: (AppUiState) -> AppUiState) {
        // MutableStateFlow.update may re-run the transform when another update wins the race, so
        // transforms must have no side effects. Every result passes through normalized.
        _uiState.update { current -> normalized(transform(current)) }
    }

    internal fun toWorkspaceMessage(error: Throwable): String {
        // A message sent by the backend takes precedence over the generic text for the status
        // code.
        if (error is HttpException) {
            val backendMessage = error.extractBackendMessageFromException()
            if (backendMessage != null) {
                return backendMessage
            }
            return when (error.response()?.code()) {
                401 -> text(com.quatetra.app.R.string.app_state_workspace_session_expired)
                403 -> text(com.quatetra.app.R.string.app_state_workspace_access_denied)
                else -> text(com.quatetra.app.R.string.app_state_workspace_refresh_error)
            }
        }
        // A null or blank message falls back to the generic refresh error.
        return error.message?.takeIf { it.isNotBlank() } ?: text(
            com.quatetra.app.R.string.app_state_workspace_refresh_error
        )
    }

    override fun onCleared() {
        // Callbacks are detached so ApiClient no longer reaches this cleared ViewModel.
        ApiClient.setSessionExpiredCallback {}
        ApiClient.setForbiddenChoirContextCallback(null)
        choirRecoveryJob?.cancel()
        choirRecoveryJob = null
        isRecoveringWorkspace = false
        isLazyProfileRefreshInFlight = false
        super.onCleared()
    }
}
