/*
 * Lays out the signed-in workspace from AppUiState. ResponsiveNavigationShell first checks for
 * full-screen destinations, then measures the width, builds one AppDestinationContent and hands it
 * to either TabletNavigationShell or MobileNavigationShell. ShellAccess turns capabilities,
 * workspace actions and plan flags into the booleans and gates that both layouts and the content
 * share, and it is rebuilt on every recomposition. ShellTopBar and ShellDestinationContent are the
 * parts both layouts reuse for the choir bar and for the notice above the animated destination
 * area, and labelRes maps each destination to its label.
 */
package com.quatetra.app.navigation

import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.network.CapabilityFeatureGate
import com.quatetra.app.network.ChoirInviteResponse
import com.quatetra.app.push.PushNotificationTarget
import com.quatetra.app.screens.EventQrScreen
import com.quatetra.app.screens.NotificationDetailScreen
import com.quatetra.app.screens.ScoreViewerMode
import com.quatetra.app.screens.ScoreViewerScreen
import com.quatetra.app.screens.SendNoticeDialog
import com.quatetra.app.state.AppUiState
import com.quatetra.app.state.resolveStudyMaterialAccess
import com.quatetra.app.ui.components.ActiveChoirContextBar
import com.quatetra.app.ui.components.ChoirSwitcher
import com.quatetra.app.ui.components.MediaPhotoBadge
import com.quatetra.app.ui.isDirectorRole
import com.quatetra.app.ui.isPlatformAdmin
import com.quatetra.app.ui.localizedRoleLabel
import com.quatetra.app.ui.theme.ThemeMode

/**
 * The signed-in workspace: a bottom bar with the central button on a phone, a navigation rail from
 * 600 dp wide. The score viewer, the event QR and an opened notification take the whole screen,
 * without the chrome; the send-notice dialog opens over either layout.
 */
@Composable
fun ResponsiveNavigationShell(
    uiState: AppUiState,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    onProfileUpdated: (String, String?) -> Unit,
    onNavigate: (AppDestination) -> Unit,
    onSelectChoir: (Int) -> Unit,
    onRefresh: () -> Unit,
    onChoirLeft: (Int) -> Unit,
    onBack: () -> Unit,
    onAttendance: (Int?) -> Unit,
    onAttendanceMenu: () -> Unit,
    onOpenScore: (Int, ScoreViewerMode) -> Unit,
    onCloseScore: () -> Unit,
    onOpenEventQr: (Int) -> Unit,
    onCloseEventQr: () -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenScores: () -> Unit,
    onOpenAudio: () -> Unit,
    onOpenPlans: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenNotificationDetail: (PushNotificationTarget) -> Unit,
    onCloseNotification: () -> Unit,
    onOpenSendNotice: () -> Unit,
    onCloseSendNotice: () -> Unit,
    onCreateChoir: (String) -> Unit,
    onDismissRecovery: () -> Unit,
    onOpenInvite: (String) -> Unit,
    pendingInvitationToken: String?,
    onClearInvite: () -> Unit,
    onValidateInvite: suspend (String) -> ChoirInviteResponse,
    onAcceptInvite: suspend (String, Int) -> ChoirInviteResponse,
    onRejectInvite: suspend (String) -> ChoirInviteResponse,
    onSignOut: () -> Unit,
    hasSavedCredentials: Boolean,
    onRevokeSavedAccess: () -> Unit,
    onDismissCentralQrFabPulse: (Int, Int) -> Unit,
    onSuppressCentralQrFab: (Int) -> Unit,
    onSyncCentralNavAttendance: (Int?) -> Unit,
) {
    // Home reports its cues for the central button here; they start over with each choir.
    val shellCentralAgendaCue = remember(uiState.activeChoirId) { mutableStateOf(false) }
    // This flag defaults to true, unlike the two false cues, so each choir starts with it set
    // until Home reports otherwise.
    val shellCentralAgendaIsRehearsal = remember(uiState.activeChoirId) { mutableStateOf(true) }
    val shellCentralUnreadCue = remember(uiState.activeChoirId) { mutableStateOf(false) }
    // This flag is neither keyed nor saveable. It survives choir changes within this composition
    // but not a configuration change.
    val showChoirSwitcher = remember { mutableStateOf(false) }
    // ShellAccess is rebuilt on each recomposition, so it always reflects the current uiState;
    // nothing here caches it.
    val access = ShellAccess(uiState)

    // Full-screen destinations leave the chrome out.
    if (uiState.selectedDestination == AppDestination.ScoreViewer) {
        // Missing ids fall back: the score id to 0, and the score's choir to the active choir.
        ScoreViewerScreen(
            scoreId = uiState.openedScoreId ?: 0,
            choirId = uiState.openedScoreChoirId ?: uiState.activeChoirId,
            mode = uiState.openedScoreMode,
            onBack = onCloseScore,
        )
        return
    }
    if (uiState.selectedDestination == AppDestination.EventQr) {
        // qrGate comes straight from capabilities and is null when they are not loaded. It does
        // not use ShellAccess's plan-based fallback gate.
        EventQrScreen(
            eventId = uiState.openedEventQrId ?: 0,
            activeChoir = uiState.activeChoir,
            qrGate = uiState.capabilities?.attendanceQrGate(),
            onBack = onCloseEventQr,
        )
        return
    }
    // Copying the notification into a local lets the null check smart-cast it for the call below.
    val openedNotification = uiState.openedNotification
    if (openedNotification != null) {
        NotificationDetailScreen(
            target = openedNotification,
            onBack = onCloseNotification,
            onRefreshWorkspace = onRefresh,
            onJoinChoirWithInviteToken = onOpenInvite,
            currentUserId = uiState.userId,
            userAccountCreatedAt = uiState.userAccountCreatedAt,
            choirs = uiState.choirs,
        )
        return
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The switch happens at exactly 600 dp: a 599 dp window gets the mobile shell and a 600 dp
        // window the tablet one. The content below is built once either way and shared by
        // whichever shell is chosen, so its flags are identical in both.
        val isTablet = maxWidth >= 600.dp
        // The tablet has no central button, so Home's cues go to the tablet no-op handlers there.
        val content = AppDestinationContent(
            state = uiState,
            onDestinationSelected = onNavigate,
            onOpenAttendance = { eventId -> onAttendance(eventId) },
            onOpenEventQr = onOpenEventQr,
            onOpenLibrary = onOpenLibrary,
            onOpenScores = onOpenScores,
            onOpenAudio = onOpenAudio,
            onOpenPlans = onOpenPlans,
            onOpenNotificationInbox = onOpenNotifications,
            onOpenSendNotice = onOpenSendNotice,
            onAcceptInvite = onAcceptInvite,
            onRejectInvite = onRejectInvite,
            onRefreshWorkspace = onRefresh,
            onChoirLeft = onChoirLeft,
            onCentralNavAttendanceSynced = if (isTablet) TabletShellNoOpIntHandler else { eventId -> onSyncCentralNavAttendance(eventId) },
            onCentralAgendaCueChanged = if (isTablet) {
                TabletShellNoOpBooleanPairHandler
            } else {
                // This handler gets the same two state holders that are passed to
                // MobileNavigationShell below, which links Home's agenda cue to the mobile shell.
                CentralAgendaCueHandler(shellCentralAgendaCue, shellCentralAgendaIsRehearsal)
            },
            onCentralUnreadCueChanged = if (isTablet) TabletShellNoOpBooleanHandler else CentralUnreadCueHandler(shellCentralUnreadCue),
            pendingInviteToken = pendingInvitationToken,
            onInviteTokenConsumed = onClearInvite,
            onValidateInvite = onValidateInvite,
            onCreateChoir = onCreateChoir,
            onActiveChoirSelected = onSelectChoir,
            metricsTileEnabled = access.metricsTileEnabled,
            metricsGate = access.metricsGate,
            canCreateEvents = access.canCreateEvents,
            canEditEvents = access.canEditEvents,
            canManageAttendance = access.canManageAttendance,
            canScanAttendance = access.canScanAttendance,
            agendaGate = access.agendaGate,
            canViewAttendanceSheet = access.canViewAttendanceSheet,
            onSuppressCentralQrAfterScan = onSuppressCentralQrFab,
            repertoireGate = access.repertoireGate,
            onOpenScoreViewer = onOpenScore,
            canManageScores = access.canManageLibrary,
            onOpenNotificationDetailFromInbox = onOpenNotificationDetail,
            onJoinChoirWithInviteToken = onOpenInvite,
            currentThemeMode = themeMode,
            onThemeModeChange = onThemeModeChange,
            onProfileSave = onProfileUpdated,
            onLogout = onSignOut,
            hasSavedDeviceAccess = hasSavedCredentials,
            onRevokeSavedDeviceAccess = onRevokeSavedAccess,
            canOpenRepertoireFromMore = access.canOpenRepertoire,
            showRepertoireTileInMore = access.showRepertoireEntry,
            canOpenTeamFromMore = uiState.actions.canManageTeam() || uiState.actions.canInviteMembers(),
            showMetricsTileInMore = access.metricsTileEnabled,
            agendaTileEnabled = access.canUseAgenda && !access.agendaPlanLocked,
            showPlansTileInMore = AppDestination.Plans in uiState.availableDestinations,
        )
        // The More flags in the content above are derived there, not in ShellAccess. The team
        // entry opens for users who can manage the team or invite members. The agenda tile needs
        // Agenda among the available destinations and an agenda gate that is not premium-locked.
        // Plans shows only when it is an available destination. Only the mobile shell receives the
        // cue states and the QR pulse callback; the tablet shell gets onAttendanceMenu and
        // onOpenLibrary instead.
        if (isTablet) {
            TabletNavigationShell(
                uiState = uiState,
                access = access,
                content = content,
                showChoirSwitcher = showChoirSwitcher,
                onNavigate = onNavigate,
                onBack = onBack,
                onAttendanceMenu = onAttendanceMenu,
                onOpenLibrary = onOpenLibrary,
                onOpenPlans = onOpenPlans,
                onDismissRecovery = onDismissRecovery,
            )
        } else {
            MobileNavigationShell(
                uiState = uiState,
                access = access,
                content = content,
                showChoirSwitcher = showChoirSwitcher,
                shellCentralAgendaCue = shellCentralAgendaCue,
                shellCentralAgendaIsRehearsal = shellCentralAgendaIsRehearsal,
                shellCentralUnreadCue = shellCentralUnreadCue,
                onNavigate = onNavigate,
                onBack = onBack,
                onAttendance = onAttendance,
                onOpenScores = onOpenScores,
                onOpenPlans = onOpenPlans,
                onOpenNotifications = onOpenNotifications,
                onDismissRecovery = onDismissRecovery,
                onDismissCentralQrFabPulse = onDismissCentralQrFabPulse,
            )
        }
    }

    // The switcher is composed after either layout, so it sits above it. Here, only its onDismiss
    // clears the flag; onSelectChoir itself does not touch it.
    if (showChoirSwitcher.value) {
        ChoirSwitcher(
            choirs = uiState.choirs,
            activeChoirId = uiState.activeChoirId,
            pendingChoirId = uiState.pendingChoirId,
            onSelectChoir = onSelectChoir,
            onDismiss = { showChoirSwitcher.value = false },
        )
    }
    // The send-notice dialog is driven by uiState, not local state, so it opens over either layout
    // and closes through onCloseSendNotice.
    if (uiState.sendNoticeOpen) {
        SendNoticeDialog(
            activeChoirId = uiState.activeChoirId,
            onDismiss = onCloseSendNotice,
        )
    }
}

/**
 * What the shell may offer for the active choir. A loaded capability matrix overrides the workspace
 * actions for attendance, and a disabled attendance gate blocks all three attendance actions, as in
 * resolveCanSurfaceAttendanceContext. Without capabilities, the plan flags decide the locks.
 */
internal class ShellAccess(state: AppUiState) {
    /**
     * capabilities is null until loaded, and every rule below then falls back to workspace actions
     * or the plan.
     */
    private val capabilities = state.capabilities
    private val attendanceGate = capabilities?.attendanceQrGate()
    /**
     * Attendance is blocked only when a gate exists and is disabled; a missing gate never blocks.
     */
    private val attendanceGateBlocked = attendanceGate != null && !attendanceGate.isEnabled()
    /**
     * One resolution feeds canOpenRepertoire, showRepertoireEntry and canManageLibrary at the end,
     * so the three study flags always agree with each other.
     */
    private val studyAccess = resolveStudyMaterialAccess(
        state.activeChoirId,
        state.permissions,
        state.actions,
        capabilities,
    )

    /**
     * When capabilities are loaded, the gate and the capability decide and the workspace action is
     * ignored. For example, a disabled gate with the capability true gives false; with
     * capabilities null, the result is state.actions.canGenerateQr().
     */
    val canGenerateQr: Boolean = if (capabilities != null) {
        !attendanceGateBlocked && capabilities.canGenerateAttendanceQr()
    } else {
        state.actions.canGenerateQr()
    }
    val canScanAttendance: Boolean = if (capabilities != null) {
        !attendanceGateBlocked && capabilities.canScanAttendanceQr()
    } else {
        state.actions.canScanQr()
    }
    val canViewAttendanceSheet: Boolean = if (capabilities != null) {
        !attendanceGateBlocked && capabilities.canViewAttendanceSheet()
    } else {
        state.actions.canViewAttendanceSheet()
    }
    /**
     * Generating QR or viewing the sheet counts as managing attendance, but scanning alone does
     * not. A scan-only member gets canScanAttendance true and this false.
     */
    val canManageAttendance: Boolean = canGenerateQr || canViewAttendanceSheet
    /**
     * Events differ from attendance because the two sources are OR-ed, so either one can grant.
     * With capabilities null, null == true is false and the workspace action alone decides.
     */
    val canCreateEvents: Boolean = state.actions.canCreateEvent() || capabilities?.canCreateEvent() == true
    val canEditEvents: Boolean = state.actions.canEditEvent() || capabilities?.canEditEvent() == true

    /**
     * Without capabilities, the agenda stays visible and is enabled from the plan; with no plan
     * either, it is enabled. The attendance fallback below follows the same rule using
     * attendanceEnabled.
     */
    val agendaGate: CapabilityFeatureGate = capabilities?.agendaGate()
        ?: CapabilityFeatureGate(visible = true, enabled = state.plan?.agendaEnabled() ?: true)
    val attendanceQrGate: CapabilityFeatureGate = attendanceGate
        ?: CapabilityFeatureGate(visible = true, enabled = state.plan?.attendanceEnabled() ?: true)
    /**
     * The repertoire fallback is always visible and enabled, because no plan flag is consulted for
     * it.
     */
    val repertoireGate: CapabilityFeatureGate = capabilities?.repertoireGate()
        ?: CapabilityFeatureGate(visible = true, enabled = true)
    /**
     * The locks are computed from the resolved gates, so when capabilities are absent they reflect
     * the fallback gates built above.
     */
    val agendaPlanLocked: Boolean = agendaGate.isPremiumLocked()
    val attendancePlanLocked: Boolean = attendanceQrGate.isPremiumLocked()

    /**
     * This checks route availability only. The agenda's plan lock is tracked separately in
     * agendaPlanLocked, and the shell combines the two for the More tile.
     */
    val canUseAgenda: Boolean = AppDestination.Agenda in state.availableDestinations
    val canUseRepertoire: Boolean = AppDestination.Repertorio in state.availableDestinations
    val canOpenRepertoire: Boolean = studyAccess.canViewRepertoire
    val showRepertoireEntry: Boolean = studyAccess.canShowRepertoire
    val canManageLibrary: Boolean = studyAccess.canManageLibrary

    // Metrics are for directors and platform admins; no capability gate carries them.
    val metricsTileEnabled: Boolean = capabilities?.isGod() == true ||
        isPlatformAdmin(state.userRole, capabilities?.role) ||
        isDirectorRole(state.activeChoir?.role, capabilities?.role, state.userRole)
    /**
     * The metrics gate is always visible and its enabled state mirrors metricsTileEnabled, so
     * someone without director or admin rights gets a disabled gate rather than a hidden one.
     */
    val metricsGate: CapabilityFeatureGate = CapabilityFeatureGate(visible = true, enabled = metricsTileEnabled)
}

/**
 * The bottom-bar destination whose name is the item id; null for any other id.
 */
internal fun mainDestinationById(itemId: String): AppDestination? =
    AppDestination.entries.firstOrNull { it.showInBottomBar && it.name == itemId }

/**
 * The role in the active choir as a localized label; the account role stands in when the choir
 * carries none.
 */
internal fun activeChoirRoleLabel(state: AppUiState): String =
    localizedRoleLabel(state.activeChoir?.role_label, state.activeChoir?.role, state.userRole)

/**
 * This when has no else branch, so adding an AppDestination fails to compile until it gets a label
 * here. Home and Modules share nav_home, and several destinations reuse the More screen's strings.
 */
@StringRes
internal fun AppDestination.labelRes(): Int = when (this) {
    AppDestination.Home, AppDestination.Modules -> R.string.nav_home
    AppDestination.Choirs -> R.string.nav_choirs
    AppDestination.Agenda -> R.string.nav_agenda
    AppDestination.Attendance -> R.string.more_attendance
    AppDestination.Repertorio -> R.string.nav_repertoire
    AppDestination.Biblioteca -> R.string.more_library
    AppDestination.Notifications -> R.string.nav_notices
    AppDestination.EventQr -> R.string.home_action_attendance_qr
    AppDestination.ScoreViewer -> R.string.score_viewer_title
    AppDestination.Profile -> R.string.nav_profile
    AppDestination.Plans -> R.string.more_plans
    AppDestination.Metrics -> R.string.more_metrics
    AppDestination.Support -> R.string.more_support
    AppDestination.More -> R.string.nav_more
}

/**
 * The active choir bar shared by both layouts: a back arrow away from the bottom-bar
 * destinations while there is somewhere to go back to, and the user's photo opening Profile.
 */
@Composable
internal fun ShellTopBar(
    uiState: AppUiState,
    onOpenChoirSwitcher: () -> Unit,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    // The choir name is trimmed, and a blank or whitespace-only name falls back to
    // navigation_active_choir_fallback.
    ActiveChoirContextBar(
        activeChoir = uiState.activeChoir,
        choirName = uiState.activeChoir?.name?.trim()?.takeIf { it.isNotBlank() }
            ?: stringResource(R.string.navigation_active_choir_fallback),
        roleLabel = activeChoirRoleLabel(uiState),
        canSwitchChoir = uiState.canSwitchChoir,
        onOpenChoirSwitcher = onOpenChoirSwitcher,
        navigationIcon = if (uiState.canNavigateBack && !uiState.selectedDestination.showInBottomBar) {
            {
                // The back arrow appears only when back navigation is possible and the current
                // destination is not a bottom-bar one, so bottom-bar destinations never show it.
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
                }
            }
        } else {
            null
        },
        actions = {
            IconButton(onClick = onOpenProfile) {
                // A blank photo URI is passed as null rather than as an empty string.
                MediaPhotoBadge(
                    url = uiState.profilePhotoUri.takeIf { it.isNotBlank() },
                    name = uiState.userName,
                    seed = uiState.userId,
                    size = 32.dp,
                    contentDescription = stringResource(R.string.nav_profile),
                )
            }
        },
    )
}

/**
 * The recovery notice, when one is visible, above the selected destination's screen.
 */
@Composable
internal fun ShellDestinationContent(
    uiState: AppUiState,
    content: AppDestinationContent,
    onDismissRecovery: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize()) {
        // The bar shows only while hasVisibleWorkspaceRecoveryNotice is true. A null message is
        // shown as empty text rather than hiding the bar.
        if (uiState.hasVisibleWorkspaceRecoveryNotice) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            ) {
                Row(
                    modifier = Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Info, contentDescription = null)
                    Text(
                        uiState.workspaceRecoveryNoticeMessage.orEmpty(),
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Dismissal is passed upward, and the bar goes away only once uiState stops
                    // reporting the notice as visible.
                    IconButton(onClick = onDismissRecovery) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.common_close))
                    }
                }
            }
        }
        // weight(1f) makes it fill the height below the notice. During a transition,
        // AnimatedContent composes both the outgoing and the incoming destination, so content must
        // render from the destination argument, not from uiState.selectedDestination.
        AnimatedContent(
            targetState = uiState.selectedDestination,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            transitionSpec = { AppDestinationContentTransition(this) },
            label = "appDestinationContent",
        ) { destination ->
            content(this, destination)
        }
    }
}
