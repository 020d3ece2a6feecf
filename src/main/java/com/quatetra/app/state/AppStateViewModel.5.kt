package com.quatetra.app.state

import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatetra.app.R
import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.push.PushNotificationTarget
import com.quatetra.app.screens.ScoreViewerMode
import com.quatetra.app.screens.resolveCanSurfaceAttendanceContext
import com.quatetra.app.session.SessionManager
import com.quatetra.app.ui.canonicalRoleCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class AppStateViewModel : ViewModel() {
    @Volatile
    private var bootstrapAuthorizationAttempted = false

    internal val sessionManager = SessionManager()

    private val _uiState = MutableStateFlow(AppUiState())

    fun openOnboardingWeb() {
        updateState { it.copy(gate = AppGate.OnboardingWeb) }
    }

    fun closeOnboardingWeb() {
        updateState { it.copy(gate = AppGate.Onboarding) }
    }

    fun onOnboardingCompleted() {
        updateState { it.copy(gate = AppGate.Launching, loading = true) }
        refreshWorkspace(true, true)
    }

    fun onProfileUpdated(name: String, photoUri: String?) {
        updateState { it.copy(userName = name, userPhotoUri = photoUri) }
        // The session is persisted after the update, so it stores the new name and photo.
        persistSession(_uiState.value)
    }

    fun navigate(destination: AppDestination) {
        // The modules screen is folded into Home.
        val resolved = if (destination == AppDestination.Modules) AppDestination.Home else destination
        updateState { it.copy(destination = resolved, menuOpen = false) }
    }

    fun openAttendance(eventId: Int? = null, preferEventHub: Boolean = false) {
        // Zero or negative ids count as no event, and the previously active event is then kept.
        val resolvedEventId = eventId?.takeIf { it > 0 }
        // The event hub is only preferred when no concrete event was requested.
        val openEventHub = preferEventHub && resolvedEventId == null
        updateState {
            it.copy(
                destination = if (openEventHub) AppDestination.Events else AppDestination.Attendance,
                activeEventId = resolvedEventId ?: it.activeEventId,
                menuOpen = false
            )
        }
    }

    fun openAttendanceFromMoreMenu() {
        val state = _uiState.value
        val roleCode = canonicalRoleCode(
            state.activeChoir?.role,
            state.activeChoir?.role_label,
            state.userRole
        )
        // With no event given, choristers and members are sent to the event hub instead of
        // attendance.
        openAttendance(null, roleCode == "CHORISTER" || roleCode == "MEMBER")
    }

    fun dismissCentralQrFabPulse(activeChoirId: Int, contextEventId: Int) {
        // Non-positive choir or event ids produce no key at all.
        val choirId = activeChoirId.takeIf { it > 0 } ?: return
        val eventId = contextEventId.takeIf { it > 0 } ?: return
        val key = centralQrFabPulseKey(choirId, eventId)
        // An already recorded key returns early, so the session manager is written at most once
        // per choir and event pair.
        if (key in _uiState.value.centralQrPulseDismissedKeys) return
        // The key is persisted before the in-memory set is updated, so both hold it once this
        // returns.
        sessionManager.addCentralQrPulseDismissedKey(key)
        updateState { it.copy(centralQrPulseDismissedKeys = it.centralQrPulseDismissedKeys + key) }
    }

    fun suppressCentralQrFabAfterSuccessfulScan(activeChoirId: Int, resolvedEventId: Int) {
        val choirId = activeChoirId.takeIf { it > 0 } ?: return
        val eventId = resolvedEventId.takeIf { it > 0 } ?: return
        val key = centralQrFabAttendanceKey(choirId, eventId)
        if (key in _uiState.value.centralQrAttendanceSuppressedKeys) return
        sessionManager.addCentralQrAttendanceSuppressedKey(key)
        updateState { it.copy(centralQrAttendanceSuppressedKeys = it.centralQrAttendanceSuppressedKeys + key) }
    }

    fun syncCentralNavAttendanceEventIdFromHome(eventId: Int?) {
        updateState { it.copy(centralNavAttendanceEventId = eventId) }
    }

    suspend fun refreshCentralNavAttendanceEvent() {
        val state = _uiState.value
        // Outside the Ready gate, or without an active choir, the central nav never carries an
        // attendance event.
        if (state.gate != AppGate.Ready || state.activeChoirId <= 0) {
            updateState { it.copy(centralNavAttendanceEventId = null) }
            return
        }
        val canSurfaceAttendanceContext = resolveCanSurfaceAttendanceContext(
            state.capabilities,
            state.actions,
            state.activeChoir != null
        )
        // Any failure while resolving leaves the central nav without an attendance event.
        val id = runCatching {
            withContext(Dispatchers.IO) {
                // A non-positive active event id, or a context that cannot surface attendance,
                // yields null.
                state.activeEventId.takeIf { canSurfaceAttendanceContext && it > 0 }
            }
        }.getOrNull()
        updateState { it.copy(centralNavAttendanceEventId = id) }
    }

    fun openScoreViewer(scoreId: Int, mode: ScoreViewerMode) {
        updateState { it.copy(scoreViewer = ScoreViewerRoute(scoreId, mode)) }
    }

    fun closeScoreViewer() {
        updateState { it.copy(scoreViewer = null) }
    }

    fun openEventQr(eventId: Int) {
        updateState { it.copy(eventQrEventId = eventId) }
    }

    fun closeEventQr() {
        // Zero is the value that marks the event QR as closed.
        updateState { it.copy(eventQrEventId = 0) }
    }

    fun openNotificationDetail(target: PushNotificationTarget, origin: AppDestination? = null) {
        // A null origin keeps the current destination underneath the detail.
        updateState { it.copy(notificationDetail = target, destination = origin ?: it.destination) }
    }

    fun openNotificationDetailFromInbox(target: PushNotificationTarget) {
        openNotificationDetail(target, AppDestination.Notifications)
    }

    fun closeNotificationDetail() {
        updateState { it.copy(notificationDetail = null) }
    }

    fun openChoirsWithPendingInvitationToken(token: String) {
        // Whitespace-only tokens are ignored and nothing is saved.
        val trimmed = token.trim()
        if (trimmed.isEmpty()) return
        sessionManager.savePendingInviteToken(trimmed)
        updateState { it.copy(pendingInviteActive = true, destination = AppDestination.Choirs) }
    }

    fun openSendNotice() {
        updateState { it.copy(sendNoticeOpen = true, sendNoticeValidationDetail = "") }
    }

    fun openNotificationInbox() {
        navigate(AppDestination.Notifications)
    }

    fun closeSendNotice() {
        updateState { it.copy(sendNoticeOpen = false) }
    }

    fun openScores() {
        updateState { it.copy(destination = AppDestination.Scores, menuOpen = false) }
    }

    fun openLibrary() {
        updateState { it.copy(destination = AppDestination.Library, menuOpen = false) }
    }

    fun openAudio() {
        updateState { it.copy(destination = AppDestination.Audio, menuOpen = false) }
    }

    fun navigateBack() {
        updateState { it.copy(destination = AppDestination.Home) }
    }

    fun clearPendingCredentialsPrompt() {
        updateState { it.copy(pendingCredentialsPrompt = null) }
    }

    fun logout() {
        // The token is read and trimmed before clearLocalSession runs, because clearing the
        // session resets it; a blank token skips the remote logout below.
        val accessToken = _uiState.value.accessToken.trim()
        clearLocalSession()
        // Credential state is cleared even when there is no access token, and a failure here is
        // only logged, so logout never throws.
        viewModelScope.launch {
            try {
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
            runCatching { sessionManager.logoutRemote(accessToken) }
        }
    }

    fun handleSessionExpired() {
        viewModelScope.launch {
            // A token counts as present if either the UI state or the session manager still holds
            // a non-blank one.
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
            // Passing null clears the local session without an error message, so the next start
            // looks clean.
            clearLocalSession(if (willShowExpired) text(R.string.app_state_workspace_session_expired) else null)
        }
    }
}
