package com.quatetra.app.state

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatetra.app.R
import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.Forbidden403Telemetry
import com.quatetra.app.network.ForbiddenApiEvent
import com.quatetra.app.network.safeForbiddenLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppStateViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(AppUiState())

    private var workspaceJob: Job? = null

    private var choirRecoveryJob: Job? = null

    @Volatile
    private var isRecoveringWorkspace = false
    private var lastWorkspaceForegroundRefreshAt = 0L
    @Volatile
    private var isLazyProfileRefreshInFlight = false

    fun onForegroundResumed() {
        val current = _uiState.value
        // Resume refresh only runs for a logged-in user on the Ready gate when no load is already
        // running.
        if (!current.isLoggedIn || current.gate != AppGate.Ready || current.isLoading) return
        val now = System.currentTimeMillis()
        // Refresh on resume at most once every three minutes.
        if (now - lastWorkspaceForegroundRefreshAt <= 180_000L) return
        // This is stamped before the refresh starts. A resume exactly 180_000 ms later is still
        // skipped; it takes 180_001 ms.
        lastWorkspaceForegroundRefreshAt = now
        refreshWorkspace(withSplash = false)
    }

    private fun launchLazyProfileRefresh() {
        val snapshot = _uiState.value
        if (!snapshot.isLoggedIn || isLazyProfileRefreshInFlight) return
        val expectedUserId = snapshot.userId
        val expectedAccessToken = snapshot.accessToken
        isLazyProfileRefreshInFlight = true
        viewModelScope.launch {
            try {
                val remoteResult = runCatching { ApiClient.apiService.getProfile() }
                // A failed request or a missing profile item ends the refresh silently.
                val remoteProfile = remoteResult.getOrNull()?.item() ?: return@launch
                val remoteName = remoteProfile.displayName().orEmpty()
                val remoteEmail = remoteProfile.email.orEmpty()
                val remotePhoto = remoteProfile.photoUri().orEmpty()
                val remoteCreatedAt = remoteProfile.created_at?.trim()?.takeIf { it.isNotEmpty() }

                val latest = _uiState.value
                // The network call can outlast a logout or account switch, so the result is
                // dropped unless the user ID and access token still match the snapshot taken
                // before the request.
                if (!latest.isLoggedIn || latest.userId != expectedUserId || latest.accessToken != expectedAccessToken) {
                    Log.d("AppState", "lazy_profile_refresh | stale_context | skip update")
                    return@launch
                }

                val hasNameChange = remoteName.isNotBlank() && remoteName != latest.userName
                val hasEmailChange = remoteEmail.isNotBlank() && remoteEmail != latest.userEmail
                val hasPhotoChange = remotePhoto.isNotBlank() && remotePhoto != latest.profilePhotoUri
                val hasCreatedAtChange = remoteCreatedAt != null && remoteCreatedAt != latest.userAccountCreatedAt

                if (!hasNameChange && !hasEmailChange && !hasPhotoChange && !hasCreatedAtChange) {
                    Log.d("AppState", "lazy_profile_refresh | no_changes_detected | skip update")
                    return@launch
                }

                var updatedApplied = false
                updateState { current ->
                    if (!current.isLoggedIn || current.userId != expectedUserId || current.accessToken != expectedAccessToken) {
                        current
                    } else {
                        updatedApplied = true
                        current.copy(
                            userName = remoteName.ifBlank { current.userName },
                            userEmail = remoteEmail.ifBlank { current.userEmail },
                            profilePhotoUri = remotePhoto.ifBlank { current.profilePhotoUri },
                            userAccountCreatedAt = remoteCreatedAt ?: current.userAccountCreatedAt,
                            information = null,
                            errorMessage = null
                        )
                    }
                }
                if (!updatedApplied) {
                    Log.d("AppState", "lazy_profile_refresh | context_changed_before_apply | skip update")
                    return@launch
                }
                Log.d("AppState", "lazy_profile_refresh | applied_changes name=$hasNameChange email=$hasEmailChange photo=$hasPhotoChange")
                persistSession(_uiState.value)
            } finally {
                // This is cleared in finally so that early returns, failures and cancellation
                // never leave future refreshes blocked.
                isLazyProfileRefreshInFlight = false
            }
        }
    }

    fun dismissWorkspaceRecoveryNotice() {
        updateState {
            it.copy(
                workspaceRecoveryNotice = null,
                workspaceRecoveryNoticeKey = null,
                workspaceRecoveryNoticeDismissedKey = it.workspaceRecoveryNoticeKey ?: it.workspaceRecoveryNoticeDismissedKey
            )
        }
    }

    private fun handleForbiddenChoirContext(event: ForbiddenApiEvent) {
        val current = _uiState.value
        if (!current.isLoggedIn || !event.isChoirAccessForbidden()) return
        // Only one recovery runs at a time. Further 403 responses during recovery are only counted
        // and logged as skipped.
        if (isRecoveringWorkspace || (choirRecoveryJob?.isActive == true)) {
            Forbidden403Telemetry.recordRecoverySkipped(event, reason = "recovery_in_progress")
            safeForbiddenLog("AppState", "403 recovery | triggered=false | skipped=true | reason=recovery_in_progress | endpoint=${event.path} | choirId=${event.requestChoirId ?: "none"}")
            return
        }
        isRecoveringWorkspace = true
        Forbidden403Telemetry.recordRecoveryTriggered(event)
        safeForbiddenLog("AppState", "403 recovery | triggered=true | endpoint=${event.path} | choirId=${event.requestChoirId ?: "none"}")
        // The running workspace load is cancelled so it cannot write the old choir context back
        // after it has been cleared below.
        workspaceJob?.cancel()
        workspaceJob = null
        choirRecoveryJob = viewModelScope.launch {
            // This is decided from the snapshot taken before the choir context is cleared, while
            // the original destination is still known.
            val shouldOpenSelector = shouldNavigateHomeAfterChoirRecovery(current)
            updateState {
                it.copy(
                    activeChoirId = null,
                    activeChoirName = "",
                    activeChoirGenre = "",
                    activeUserRole = UserRole.None,
                    canCreateEvents = false,
                    canManageMembers = false,
                    canManageRepertoire = false,
                    canOpenAdminHub = false,
                    canRenderWorkspaceContext = false,
                    pendingPostSelectionDestination = null,
                    errorMessage = null,
                    information = null
                )
            }
            try {
                val payload = resolveAppState(forceRefresh = false)
                val hasChoirMemberships = payload.resolution.choirsCount > 0
                val noticeMessage = event.recoveryMessage(hasChoirMemberships = hasChoirMemberships)
                val noticeKey = event.recoveryNoticeKey(hasChoirMemberships = hasChoirMemberships)
                // Both keys come from the pre-recovery snapshot. The notice is suppressed if the
                // user already dismissed this key or it is already showing.
                val shouldShowNotice = current.workspaceRecoveryNoticeDismissedKey != noticeKey &&
                    current.workspaceRecoveryNoticeKey != noticeKey
                applyResolvedPayload(
                    payload = payload,
                    navigateHome = shouldOpenSelector,
                    canRenderWorkspaceContext = current.canRenderWorkspaceContext,
                    information = null,
                    workspaceRecoveryNotice = if (shouldShowNotice) noticeMessage else null,
                    workspaceRecoveryNoticeKey = if (shouldShowNotice) noticeKey else null
                )
                val snapshot = Forbidden403Telemetry.snapshot()
                safeForbiddenLog(
                    "AppState",
                    "403 recovery completed | activeChoirId=${_uiState.value.activeChoirId} | total=${snapshot.total403Count} choir=${snapshot.choir403Count} recovery=${snapshot.recoveryTriggeredCount} skipped=${snapshot.recoverySkippedCount}"
                )
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so the coroutine actually stops instead of turning into
                // an error message.
                if (throwable is CancellationException) throw throwable
                updateState {
                    it.copy(
                        isLoading = false,
                        errorMessage = throwable.message ?: getString(R.string.app_state_workspace_refresh_error)
                    )
                }
            } finally {
                choirRecoveryJob = null
                isRecoveringWorkspace = false
                // Restarting the resume throttle keeps an immediate foreground resume from
                // refreshing again right after recovery.
                lastWorkspaceForegroundRefreshAt = System.currentTimeMillis()
            }
        }
    }

    private fun shouldNavigateHomeAfterChoirRecovery(current: AppUiState): Boolean =
        when (current.selectedDestination) {
            AppDestination.ScoreViewer,
            AppDestination.EventQr,
            -> true
            // Attendance only needs to leave when it is focused on a specific event.
            AppDestination.Attendance -> current.focusedAttendanceEventId != null
            else -> false
        }

    fun createChoir(name: String) {
        viewModelScope.launch {
            try {
                updateState { it.copy(isLoading = true, errorMessage = null) }
                refreshWorkspace(withSplash = false)
            } catch (e: Exception) {
                updateState {
                    it.copy(
                        isLoading = false,
                        errorMessage = e.message ?: getString(R.string.app_state_create_choir_error)
                    )
                }
            }
        }
    }

}
