/*
 * Draws the phone scaffold and decides on every recomposition what the central bottom-bar button
 * does and how it glows. Three inputs feed that choice: AppUiState, the ShellAccess flags, and a
 * snapshot of the active choir's unread notices that a loop fetches every two minutes.
 * resolveCentralFabAction and resolveCentralFabHalo are pure functions of a
 * CentralFabDecisionInput. The click handler is given the dialog flags and every cue state, so a
 * click can open a lock dialog or use up a cue, which consumeCentralDynamicNotification does. All
 * cue state is remembered per active choir, so a choir switch starts it afresh except for the ids
 * kept in DynamicCueMemory.
 */
package com.quatetra.app.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.push.DynamicCueMemory
import com.quatetra.app.push.NotificationIdRequest
import com.quatetra.app.state.AppUiState
import com.quatetra.app.state.centralQrFabAttendanceKey
import com.quatetra.app.state.centralQrFabPulseKey
import com.quatetra.app.ui.components.FabHaloKind
import com.quatetra.app.ui.components.MfBottomNavBar
import com.quatetra.app.ui.components.MfBottomNavItem
import com.quatetra.app.ui.components.MfCentralNavAction
import com.quatetra.app.ui.components.PremiumFeatureGateDialog
import com.quatetra.app.ui.premiumFeatureBlockedMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Polling interval for the unread snapshot: 120000 ms, which is 2 minutes.
 */
private const val CENTRAL_FAB_REALTIME_POLL_MS = 120_000L

/**
 * The phone layout: the active choir bar on top, the bottom-bar destinations with the central
 * button below, and the lock dialogs that the central button opens for a locked agenda or
 * attendance.
 */
@Composable
internal fun MobileNavigationShell(
    uiState: AppUiState,
    access: ShellAccess,
    content: AppDestinationContent,
    showChoirSwitcher: MutableState<Boolean>,
    shellCentralAgendaCue: MutableState<Boolean>,
    shellCentralAgendaIsRehearsal: MutableState<Boolean>,
    shellCentralUnreadCue: MutableState<Boolean>,
    onNavigate: (AppDestination) -> Unit,
    onBack: () -> Unit,
    onAttendance: (Int?) -> Unit,
    onOpenScores: () -> Unit,
    onOpenPlans: () -> Unit,
    onOpenNotifications: () -> Unit,
    onDismissRecovery: () -> Unit,
    onDismissCentralQrFabPulse: (Int, Int) -> Unit,
) {
    // Both flags are handed to the central click handler and to the dialogs' actions. This
    // remember has no key, so unlike the cue states below these flags are not reset by a choir
    // switch.
    val showCentralAttendanceLockDialog = remember { mutableStateOf(false) }
    val showCentralAgendaLockDialog = remember { mutableStateOf(false) }
    // Coroutines from this scope, including the background mark-read calls, are cancelled when the
    // shell leaves composition.
    val centralCueScope = rememberCoroutineScope()
    // The realtime cue state belongs to one choir; consumed ids survive in DynamicCueMemory.
    val realtimeDynamicCueNotificationId = remember(uiState.activeChoirId) { mutableStateOf<Int?>(null) }
    val realtimeDynamicCue = remember(uiState.activeChoirId) { mutableStateOf<CentralDynamicCue?>(null) }
    // Seeding from DynamicCueMemory means that switching away from a choir and back does not bring
    // back cues already used, even though the other keyed states start empty.
    val consumedDynamicNotificationIds = remember(uiState.activeChoirId) {
        mutableStateOf(DynamicCueMemory.consumedNotificationIds(uiState.activeChoirId))
    }
    val rememberedDynamicCue = remember(uiState.activeChoirId) { mutableStateOf<CentralRememberedCue?>(null) }
    // Zero until the first successful poll, so the Notifications badge starts empty for each
    // choir.
    val realtimeUnreadNotificationCount = remember(uiState.activeChoirId) { mutableStateOf(0) }

    // Keyed on the choir id, so a choir switch cancels the running loop and starts a new one at
    // once. The loop ends only through that cancellation or by leaving composition.
    LaunchedEffect(uiState.activeChoirId) {
        val choirId = uiState.activeChoirId
        // With no active choir (id 0 or below) there is nothing to poll, and the counts and cues
        // stay at their empty defaults.
        if (choirId <= 0) return@LaunchedEffect
        while (true) {
            // The consumed set is read afresh on each pass, so a cue used during the wait is
            // filtered out of the next snapshot.
            val snapshot = loadCentralFabRealtimeSnapshot(choirId, consumedDynamicNotificationIds.value)
            // A failed request gives null and leaves the last values in place until the next pass.
            if (snapshot != null) {
                realtimeUnreadNotificationCount.value = snapshot.unreadNotificationCount
                realtimeDynamicCue.value = snapshot.dynamicCue
                realtimeDynamicCueNotificationId.value = snapshot.dynamicCueNotificationId
                // The remembered cue pairs a non-None cue with its notification id, and it is set
                // to null when the snapshot has no cue.
                rememberedDynamicCue.value = snapshot.dynamicCue
                    .takeIf { it != CentralDynamicCue.None }
                    ?.let { CentralRememberedCue(it, snapshot.dynamicCueNotificationId) }
            }
            delay(CENTRAL_FAB_REALTIME_POLL_MS)
        }
    }

    // An event id of 0 or below counts as no event, both for the decision and for the click
    // handler.
    val relevantAttendanceEventId = uiState.centralNavAttendanceEventId?.takeIf { it > 0 }
    // Home's cues arrive through the shell* states, access flags come from ShellAccess, and the
    // poll supplies the unread count and the dynamic cue; no accent colours are set here. Unread
    // is true if either Home's cue or the polled count says so. The dynamic cue prefers the live
    // one, then the remembered one, then None.
    val decisionInput = CentralFabDecisionInput(
        activeChoirId = uiState.activeChoirId,
        relevantAttendanceEventId = relevantAttendanceEventId,
        attendanceAccentColor = null,
        suppressedAttendanceFabKeys = uiState.centralQrAttendanceSuppressedKeys,
        hasUpcomingAgendaEvent = shellCentralAgendaCue.value,
        agendaCueIsRehearsal = shellCentralAgendaIsRehearsal.value,
        agendaAccentColor = null,
        canUseAgenda = access.canUseAgenda,
        agendaPlanLocked = access.agendaPlanLocked,
        attendancePlanLocked = access.attendancePlanLocked,
        canScanAttendance = access.canScanAttendance,
        canManageAttendance = access.canManageAttendance,
        canViewAttendanceSheet = access.canViewAttendanceSheet,
        scanOnlyUser = access.canScanAttendance && !access.canManageAttendance,
        hasActiveChoir = uiState.activeChoirId > 0,
        hasUnreadNotifications = shellCentralUnreadCue.value || realtimeUnreadNotificationCount.value > 0,
        dynamicCue = realtimeDynamicCue.value?.takeIf { it != CentralDynamicCue.None }
            ?: rememberedDynamicCue.value?.cue
            ?: CentralDynamicCue.None,
        canUseRepertoire = access.canUseRepertoire,
    )
    val centralAction = resolveCentralFabAction(decisionInput)
    // Only an attendance action can have its pulse dismissed. For example, choir 3 with event 42
    // counts as dismissed when centralQrFabPulseKey(3, 42) is in centralQrPulseDismissedKeys; any
    // other action gives false.
    val pulseDismissed = (centralAction as? MfCentralNavAction.ToAttendance)?.eventId
        ?.let { eventId -> centralQrFabPulseKey(uiState.activeChoirId, eventId) in uiState.centralQrPulseDismissedKeys }
        ?: false
    val onCentralClick = MobileShellCentralAction(
        centralAction = centralAction,
        effectiveAttendanceEventId = relevantAttendanceEventId,
        state = uiState,
        onDismissCentralQrFabPulse = onDismissCentralQrFabPulse,
        onOpenAttendance = onAttendance,
        onDestinationSelected = onNavigate,
        onOpenNotificationInbox = onOpenNotifications,
        onOpenScores = onOpenScores,
        showCentralAttendanceLockDialog = showCentralAttendanceLockDialog,
        showCentralAgendaLockDialog = showCentralAgendaLockDialog,
        onCentralUnreadCueChanged = CentralUnreadCueHandler(shellCentralUnreadCue),
        centralCueScope = centralCueScope,
        realtimeDynamicCueNotificationId = realtimeDynamicCueNotificationId,
        realtimeDynamicCue = realtimeDynamicCue,
        consumedDynamicNotificationIds = consumedDynamicNotificationIds,
        rememberedDynamicCue = rememberedDynamicCue,
        realtimeUnreadNotificationCount = realtimeUnreadNotificationCount,
    )
    // Only Notifications carries a badge, and it shows the polled count, so Home's unread cue on
    // its own shows no number.
    val bottomItems = uiState.availableDestinations
        .filter { it.showInBottomBar }
        .map { destination ->
            MfBottomNavItem(
                id = destination.name,
                label = stringResource(destination.labelRes()),
                icon = destination.icon,
                badgeCount = if (destination == AppDestination.Notifications) realtimeUnreadNotificationCount.value else 0,
            )
        }

    // An item is selected only when the current destination is itself in the bottom bar; for any
    // destination outside the bar the selected id is null.
    Scaffold(
        topBar = {
            ShellTopBar(
                uiState = uiState,
                onOpenChoirSwitcher = ChoirSwitcherOpenAction(uiState.canSwitchChoir, showChoirSwitcher),
                onBack = onBack,
                onOpenProfile = MobileShellProfileAction(onNavigate),
            )
        },
        bottomBar = {
            MfBottomNavBar(
                items = bottomItems,
                selectedItemId = uiState.selectedDestination.takeIf { it.showInBottomBar }?.name,
                onItemSelected = MobileShellMainDestinationSelector(onNavigate),
                centralAction = centralAction,
                centralHalo = resolveCentralFabHalo(decisionInput, centralAction, pulseDismissed),
                onCentralClick = onCentralClick,
            )
        },
    ) { innerPadding ->
        ShellDestinationContent(
            uiState = uiState,
            content = content,
            onDismissRecovery = onDismissRecovery,
            modifier = Modifier.padding(innerPadding),
        )
    }

    // A non-blank message from the attendance QR gate wins; otherwise a generic message is built
    // from the user's app role and choir role.
    if (showCentralAttendanceLockDialog.value) {
        PremiumFeatureGateDialog(
            title = stringResource(R.string.home_gate_attendance_blocked),
            message = access.attendanceQrGate.message?.takeIf { it.isNotBlank() }
                ?: premiumFeatureBlockedMessage(
                    userRole = uiState.userRole,
                    choirRole = uiState.activeChoir?.role,
                    choirRoleLabel = uiState.activeChoir?.role_label,
                    featureLabel = stringResource(R.string.nav_central_attendance),
                ),
            onViewPlans = MobileShellAttendanceLockPlansAction(onOpenPlans, showCentralAttendanceLockDialog),
            onDismiss = MobileShellAttendanceLockDismissAction(showCentralAttendanceLockDialog),
        )
    }
    // Built the same way as the attendance dialog, but with the agenda gate's message and the
    // agenda label.
    if (showCentralAgendaLockDialog.value) {
        PremiumFeatureGateDialog(
            title = stringResource(R.string.home_gate_agenda_blocked),
            message = access.agendaGate.message?.takeIf { it.isNotBlank() }
                ?: premiumFeatureBlockedMessage(
                    userRole = uiState.userRole,
                    choirRole = uiState.activeChoir?.role,
                    choirRoleLabel = uiState.activeChoir?.role_label,
                    featureLabel = stringResource(R.string.nav_central_agenda),
                ),
            onViewPlans = MobileShellAgendaLockPlansAction(onOpenPlans, showCentralAgendaLockDialog),
            onDismiss = MobileShellAgendaLockDismissAction(showCentralAgendaLockDialog),
        )
    }
}

/**
 * What the central button does, first match wins: the relevant attendance event (unless
 * suppressed after a scan), the dynamic cue of an unread notification, Home's agenda cue, unread
 * notices, then the repertoire, the agenda and at last the inbox.
 */
internal fun resolveCentralFabAction(input: CentralFabDecisionInput): MfCentralNavAction {
    val attendanceEventId = input.relevantAttendanceEventId?.takeIf { it > 0 }
    // A plan lock on its own lets attendance surface, so a user with no attendance right still
    // sees the event, and the action carries isLocked.
    val canSurfaceAttendance = input.hasActiveChoir && (
        input.canScanAttendance || input.canManageAttendance ||
            input.canViewAttendanceSheet || input.attendancePlanLocked
        )
    // The suppression key is per choir and event, so suppressing event 42 in one choir leaves the
    // same id in another choir visible.
    if (canSurfaceAttendance && attendanceEventId != null &&
        centralQrFabAttendanceKey(input.activeChoirId, attendanceEventId) !in input.suppressedAttendanceFabKeys
    ) {
        // directScan is true for users who can scan but cannot manage.
        return MfCentralNavAction.ToAttendance(
            eventId = attendanceEventId,
            isLocked = input.attendancePlanLocked,
            directScan = input.scanOnlyUser,
            accentColor = input.attendanceAccentColor,
        )
    }
    // Built once and shared by the dynamic-cue step and the fallback order, so every agenda action
    // carries the same lock and rehearsal flags.
    val agendaAction = MfCentralNavAction.ToAgenda(
        isLocked = input.agendaPlanLocked,
        isRehearsal = input.agendaCueIsRehearsal,
        accentColor = input.agendaAccentColor,
    )
    // A Notifications cue always wins at this step. Repertoire and Agenda cues win only when that
    // feature is usable; otherwise they fall through to the order below.
    when (input.dynamicCue) {
        CentralDynamicCue.Notifications -> return MfCentralNavAction.ToNotifications
        CentralDynamicCue.Repertoire -> if (input.canUseRepertoire) return MfCentralNavAction.ToRepertoire
        CentralDynamicCue.Agenda -> if (input.canUseAgenda) return agendaAction
        CentralDynamicCue.None -> Unit
    }
    // Example: no dynamic cue, an upcoming agenda event but canUseAgenda false, and unread notices
    // together give ToNotifications. When nothing applies, the result is still ToNotifications.
    return when {
        input.hasUpcomingAgendaEvent && input.canUseAgenda -> agendaAction
        input.hasUnreadNotifications -> MfCentralNavAction.ToNotifications
        input.canUseRepertoire -> MfCentralNavAction.ToRepertoire
        input.canUseAgenda -> agendaAction
        else -> MfCentralNavAction.ToNotifications
    }
}

/**
 * An attendance event pulses until its pulse is dismissed, then keeps a soft halo; a dynamic cue
 * pulses; Home's agenda cue and plain unread notices get a soft halo.
 */
internal fun resolveCentralFabHalo(
    input: CentralFabDecisionInput,
    action: MfCentralNavAction,
    pulseDismissed: Boolean,
): FabHaloKind = when (action) {
    is MfCentralNavAction.ToAttendance -> if (pulseDismissed) FabHaloKind.SoftAccent else FabHaloKind.Highlighted
    is MfCentralNavAction.ToAgenda -> when {
        // An agenda action is Highlighted only for a dynamic agenda cue, even when Home's agenda
        // cue is also set.
        input.dynamicCue == CentralDynamicCue.Agenda -> FabHaloKind.Highlighted
        input.hasUpcomingAgendaEvent -> FabHaloKind.SoftAccent
        else -> FabHaloKind.None
    }
    MfCentralNavAction.ToRepertoire ->
        if (input.dynamicCue == CentralDynamicCue.Repertoire) FabHaloKind.Highlighted else FabHaloKind.None
    // When the inbox is chosen only as the last fallback, with no cue and no unread notices, it
    // gets no halo.
    MfCentralNavAction.ToNotifications -> when {
        input.dynamicCue == CentralDynamicCue.Notifications -> FabHaloKind.Highlighted
        input.hasUnreadNotifications -> FabHaloKind.SoftAccent
        else -> FabHaloKind.None
    }
}

/**
 * Uses up the dynamic cue the central button just acted on: the cue is cleared, its notification
 * is remembered as consumed (here and in DynamicCueMemory), counted as read, and marked read on the
 * server in the background. A cue other than the given one is left alone.
 */
internal fun consumeCentralDynamicNotification(
    state: AppUiState,
    onCentralUnreadCueChanged: (Boolean) -> Unit,
    centralCueScope: CoroutineScope,
    realtimeDynamicCueNotificationId: MutableState<Int?>,
    realtimeDynamicCue: MutableState<CentralDynamicCue?>,
    consumedDynamicNotificationIds: MutableState<Set<Int>>,
    rememberedDynamicCue: MutableState<CentralRememberedCue?>,
    realtimeUnreadNotificationCount: MutableState<Int>,
    cue: CentralDynamicCue,
) {
    // The id comes from the live cue when that matches, otherwise from the remembered cue; if
    // neither matches, nothing changes.
    val notificationId = when {
        realtimeDynamicCue.value == cue -> realtimeDynamicCueNotificationId.value
        rememberedDynamicCue.value?.cue == cue -> rememberedDynamicCue.value?.notificationId
        else -> return
    }
    if (realtimeDynamicCue.value == cue) {
        realtimeDynamicCue.value = CentralDynamicCue.None
        realtimeDynamicCueNotificationId.value = null
    }
    if (rememberedDynamicCue.value?.cue == cue) {
        rememberedDynamicCue.value = null
    }
    // A cue without a positive id is still cleared, but nothing is recorded, counted or sent.
    val consumedId = notificationId?.takeIf { it > 0 } ?: return
    // A repeat for an id already consumed stops here, so the count is never lowered twice for one
    // notice.
    if (consumedId in consumedDynamicNotificationIds.value) return
    consumedDynamicNotificationIds.value = consumedDynamicNotificationIds.value + consumedId
    DynamicCueMemory.markNotificationConsumed(state.activeChoirId, consumedId)
    // Example: a count of 1 becomes 0 and reports no unread; a count of 0 stays at 0.
    val remaining = (realtimeUnreadNotificationCount.value - 1).coerceAtLeast(0)
    realtimeUnreadNotificationCount.value = remaining
    onCentralUnreadCueChanged(remaining > 0)
    centralCueScope.launch {
        try {
            ApiClient.apiService.markNotificationRead(NotificationIdRequest(consumedId))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled rather than being
            // swallowed with the other failures.
            throw e
        } catch (_: Exception) {
            // The cue is already gone locally; the inbox still shows the notice unread.
        }
    }
}

/**
 * The unread notices of the choir as a realtime snapshot: their count, and the strongest dynamic
 * cue (by CentralDynamicCue order) among those not yet consumed. Null when the request fails.
 */
internal suspend fun loadCentralFabRealtimeSnapshot(
    choirId: Int,
    consumedNotificationIds: Set<Int>,
): CentralFabRealtimeSnapshot? {
    // Only the first 20 unread items are fetched, so the cue is picked from those while the count
    // can still come from the server's total.
    val response = try {
        ApiClient.apiService.getNotifications(choirId = choirId, unread = true, limit = 20)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        return null
    }
    // An item whose is_read is null counts as unread.
    val unreadItems = response.items().filter { it.is_read != true }
    // The server's unread_count wins; when it is null, the count is the size of the filtered list,
    // at most 20.
    val unreadCount = response.unread_count ?: unreadItems.size
    // Items without a positive id or already consumed are skipped. Among the rest, the item whose
    // type maps to the highest CentralDynamicCue ordinal wins, and ties go to the first one in the
    // list.
    val cueItem = unreadItems
        .filter { it.resolvedNotificationId() > 0 && it.resolvedNotificationId() !in consumedNotificationIds }
        .maxByOrNull { centralCueForNotificationType(it.type).ordinal }
    val dynamicCue = cueItem?.let { centralCueForNotificationType(it.type) } ?: CentralDynamicCue.None
    // When the winning item maps to None, for example an attendance notice, its id is dropped too,
    // so no id is left without a cue.
    return CentralFabRealtimeSnapshot(
        hasUnreadNotifications = unreadCount > 0,
        dynamicCue = dynamicCue,
        dynamicCueNotificationId = cueItem?.resolvedNotificationId()?.takeIf { dynamicCue != CentralDynamicCue.None },
        unreadNotificationCount = unreadCount,
    )
}

// Event notices and reminders point to the agenda, repertoire notices to the scores; attendance
// has its own event cue, and every other type points to the inbox.
private fun centralCueForNotificationType(type: String?): CentralDynamicCue =
    when (type?.trim()?.lowercase().orEmpty()) {
        "event_notice", "reminder" -> CentralDynamicCue.Agenda
        "repertoire" -> CentralDynamicCue.Repertoire
        "attendance" -> CentralDynamicCue.None
        else -> CentralDynamicCue.Notifications
    }
