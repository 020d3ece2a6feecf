/*
 * Handles a tap on the central navigation button by branching on the MfCentralNavAction variant it
 * was built with. A locked attendance or agenda action only raises its lock dialog and returns.
 * The agenda and repertoire paths first pass the shared cue states to
 * consumeCentralDynamicNotification, tagged with the matching CentralDynamicCue, and only then
 * navigate. Any other variant is ignored.
 */
package com.quatetra.app.navigation

import androidx.compose.runtime.MutableState

import com.quatetra.app.state.AppUiState
import com.quatetra.app.ui.components.MfCentralNavAction

import kotlinx.coroutines.CoroutineScope

/**
 * This class writes only the two lock-dialog states itself; it hands the other MutableState values
 * unchanged to consumeCentralDynamicNotification.
 */
internal class MobileShellCentralAction(
    private val centralAction: MfCentralNavAction,
    private val effectiveAttendanceEventId: Int?,
    private val state: AppUiState,
    private val onDismissCentralQrFabPulse: (Int, Int) -> Unit,
    private val onOpenAttendance: (Int?) -> Unit,
    private val onDestinationSelected: (AppDestination) -> Unit,
    private val onOpenNotificationInbox: () -> Unit,
    private val onOpenScores: () -> Unit,
    private val showCentralAttendanceLockDialog: MutableState<Boolean>,
    private val showCentralAgendaLockDialog: MutableState<Boolean>,
    private val onCentralUnreadCueChanged: (Boolean) -> Unit,
    private val centralCueScope: CoroutineScope,
    private val realtimeDynamicCueNotificationId: MutableState<Int?>,
    private val realtimeDynamicCue: MutableState<CentralDynamicCue?>,
    private val consumedDynamicNotificationIds: MutableState<Set<Int>>,
    private val rememberedDynamicCue: MutableState<CentralRememberedCue?>,
    private val realtimeUnreadNotificationCount: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        when (val action = centralAction) {
            is MfCentralNavAction.ToAttendance -> {
                if (action.isLocked) {
                    showCentralAttendanceLockDialog.value = true
                    return
                }
                // Falls back to the action's event id when no positive effective id is known.
                val pulseEventId = effectiveAttendanceEventId
                    ?.takeIf { it > 0 }
                    ?: action.eventId
                    ?: 0
                // Example: an effective id of null and an action eventId of 7 give a pulse id of
                // 7. If both are null, the id is 0 and no pulse is dismissed. A non-positive
                // active choir id also skips the dismissal.
                if (pulseEventId > 0 && state.activeChoirId > 0) {
                    onDismissCentralQrFabPulse(state.activeChoirId, pulseEventId)
                }
                // Attendance opens with the action's own event id, which may be null, even when a
                // different effective id was used for the pulse.
                onOpenAttendance(action.eventId)
            }
            is MfCentralNavAction.ToAgenda -> {
                if (action.isLocked) {
                    showCentralAgendaLockDialog.value = true
                    return
                }
                // The agenda cue goes through the shared cue states before the agenda destination
                // is selected.
                consumeCentralDynamicNotification(
                    state,
                    onCentralUnreadCueChanged,
                    centralCueScope,
                    realtimeDynamicCueNotificationId,
                    realtimeDynamicCue,
                    consumedDynamicNotificationIds,
                    rememberedDynamicCue,
                    realtimeUnreadNotificationCount,
                    CentralDynamicCue.Agenda,
                )
                onDestinationSelected(AppDestination.Agenda)
            }
            // Notifications open directly, with no lock check and no cue consumption.
            MfCentralNavAction.ToNotifications -> onOpenNotificationInbox()
            MfCentralNavAction.ToRepertoire -> {
                // If repertoire is not an available destination, the tap does nothing: no cue is
                // consumed and scores stay closed.
                if (state.availableDestinations.contains(AppDestination.Repertorio)) {
                    consumeCentralDynamicNotification(
                        state,
                        onCentralUnreadCueChanged,
                        centralCueScope,
                        realtimeDynamicCueNotificationId,
                        realtimeDynamicCue,
                        consumedDynamicNotificationIds,
                        rememberedDynamicCue,
                        realtimeUnreadNotificationCount,
                        CentralDynamicCue.Repertoire,
                    )
                    onOpenScores()
                }
            }
            else -> {}
        }
    }
}
