/*
 * Builds the state that follows a resolved bootstrap payload, as a function from one AppUiState to
 * the next. Profile, permission, menu and plan fields come straight from the payload. The choir
 * list, active choir and gate come from values worked out before this object is built. Navigation
 * and opened items are kept or dropped by the gate, and every busy flag is lowered. pendingChoirId
 * returns to 0 and isInitialStateResolved is set, so whatever was loading counts as finished.
 * errorMessage is cleared, and workspaceErrorMessage is always overwritten, with null when both of
 * its sources are empty.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.network.Choir

/**
 * Reducer that applies a resolved bootstrap payload. Account creation time and the central nav
 * event come from the `current` snapshot, not from the `state` being reduced.
 */
internal class ApplyResolvedPayloadUpdate(
    private val payload: BootstrapPayload,
    private val current: AppUiState,
    private val effectiveGate: AppGate,
    private val fallbackChoirs: List<Choir>,
    private val effectiveActiveChoirId: Int,
    private val effectiveActiveChoir: Choir?,
    private val navigateHomeAfterReady: Boolean,
    private val workspaceMessage: String?,
    private val resolution: WorkspaceResolution,
    private val workspaceRecoveryNoticeMessage: String?,
    private val workspaceRecoveryNoticeKey: String?,
) : Function1<AppUiState, AppUiState> {
    /**
     * Onboarding blanks the choir list, sets active id 0 and a null choir. Opened score, QR and
     * attendance focus survive only at Ready. A blank workspaceMessage falls back to
     * resolution.errorMessage, and a blank notice message keeps the previous one.
     */
    override fun invoke(state: AppUiState): AppUiState =
        state.copy(
            userId = payload.userId,
            userAccountCreatedAt = current.userAccountCreatedAt,
            userName = payload.userName,
            userEmail = payload.userEmail,
            userRole = payload.userRole,
            profilePhotoUri = payload.userPhotoUri,
            choirs = if (effectiveGate == AppGate.Onboarding) emptyList() else fallbackChoirs,
            activeChoirId = if (effectiveGate == AppGate.Onboarding) 0 else effectiveActiveChoirId,
            activeChoir = if (effectiveGate == AppGate.Onboarding) null else effectiveActiveChoir,
            permissions = payload.permissions,
            actions = payload.actions,
            modules = payload.modules,
            menu = payload.menu,
            planStatus = payload.planStatus,
            plan = payload.plan,
            capabilities = payload.capabilities,
            gate = effectiveGate,
            selectedDestination = when {
                // Any gate other than Ready, or navigateHomeAfterReady, lands on Home with an
                // empty back stack.
                effectiveGate != AppGate.Ready -> AppDestination.Home
                // For example, gate Ready with the flag true gives Home with an empty stack. Gate
                // Ready with the flag false keeps both the destination and the stack as they were.
                navigateHomeAfterReady -> AppDestination.Home
                else -> state.selectedDestination
            },
            navigationBackStack = when {
                // These branches mirror the selectedDestination ones, so the stack is emptied
                // exactly when the destination is forced to Home. Changing one without the other
                // would leave a stack that points at screens from before the reset.
                effectiveGate != AppGate.Ready -> emptyList()
                navigateHomeAfterReady -> emptyList()
                else -> state.navigationBackStack
            },
            openedScoreId = if (effectiveGate == AppGate.Ready) state.openedScoreId else null,
            openedScoreChoirId = if (effectiveGate == AppGate.Ready) state.openedScoreChoirId else null,
            openedEventQrId = if (effectiveGate == AppGate.Ready) state.openedEventQrId else null,
            focusedAttendanceEventId = if (effectiveGate == AppGate.Ready) state.focusedAttendanceEventId else null,
            attendancePreferEventHub = if (effectiveGate == AppGate.Ready) state.attendancePreferEventHub else false,
            isLoading = false,
            isWorkspaceRefreshing = false,
            isInitialStateResolved = true,
            pendingChoirId = 0,
            errorMessage = null,
            workspaceErrorMessage = workspaceMessage?.takeIf(String::isNotBlank)
                ?: resolution.errorMessage,
            workspaceRecoveryNoticeMessage = workspaceRecoveryNoticeMessage?.takeIf(String::isNotBlank)
                ?: state.workspaceRecoveryNoticeMessage,
            workspaceRecoveryNoticeKey = workspaceRecoveryNoticeKey ?: state.workspaceRecoveryNoticeKey,
            showOnboardingWeb = false,
            centralNavAttendanceEventId =
                if (effectiveGate == AppGate.Ready &&
                    effectiveActiveChoirId > 0 &&
                    current.activeChoirId == effectiveActiveChoirId
                ) {
                    // Kept only at Ready with a positive active choir id equal to the one in
                    // `current`, so switching choirs clears it.
                    current.centralNavAttendanceEventId
                } else {
                    // Example: with a current active id of 4, an effective id of 4 at Ready keeps
                    // the event id. An effective id of 6 gives null, and so does 0 on both sides.
                    null
                },
        )
}
