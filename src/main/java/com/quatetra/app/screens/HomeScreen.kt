/*
 * Builds the home dashboard for the signed-in user and the active choir. Permission values are
 * derived on each composition from the capability matrix when one is loaded, and from the
 * workspace actions and plan flags otherwise. These values choose the quick actions and decide
 * which loads run. Three LaunchedEffects fill state from the HomeData loaders: events and notices
 * are keyed on the choir and reported to the central-button callbacks, while invitations are keyed
 * on the user and a reload counter. resolveHomeHero then picks one card from that state, and the
 * remaining composables only draw what they are given.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.network.CapabilityData
import com.quatetra.app.network.CapabilityFeatureGate
import com.quatetra.app.network.Choir
import com.quatetra.app.network.ChoirInviteResponse
import com.quatetra.app.network.ChoirPermissions
import com.quatetra.app.network.Event
import com.quatetra.app.network.InvitationDto
import com.quatetra.app.network.WorkspaceActions
import com.quatetra.app.network.WorkspacePlan
import com.quatetra.app.state.resolveStudyMaterialAccess
import com.quatetra.app.ui.ROLE_ASSISTANT
import com.quatetra.app.ui.ROLE_DIRECTOR
import com.quatetra.app.ui.canonicalRoleCode
import com.quatetra.app.ui.components.EmptyStateCard
import com.quatetra.app.ui.components.InsightChip
import com.quatetra.app.ui.components.InteractiveSurfaceCard
import com.quatetra.app.ui.components.LoadingStateCard
import com.quatetra.app.ui.components.PremiumFeatureGateDialog
import com.quatetra.app.ui.components.SectionHeader
import com.quatetra.app.ui.components.ToneBadge
import com.quatetra.app.ui.isDirectorRole
import com.quatetra.app.ui.isPlatformAdmin
import com.quatetra.app.ui.localizedRoleLabel
import com.quatetra.app.ui.premiumFeatureBlockedMessage
import com.quatetra.app.ui.theme.BrandAccent
import com.quatetra.app.ui.theme.BrandPlum
import com.quatetra.app.ui.theme.BrandPrimary
import com.quatetra.app.ui.theme.BrandTeal
import com.quatetra.app.ui.theme.SuccessColor
import com.quatetra.app.ui.theme.WarningColor
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Home, also drawn for Modules: the greeting, the hero card with what matters now in the active
 * choir (attendance, an invitation, an unread notice, the next event, or all clear), the counters,
 * the pending invitations, the quick actions that the role and plan allow (a locked one opens the
 * plan-lock dialog), and the recent activity. It reports the attendance event, the next event and
 * the unread notices to the central button.
 */
@Composable
fun HomeScreen(
    userName: String,
    userRole: String,
    userId: Int,
    userAccountCreatedAt: String?,
    choirs: List<Choir>,
    activeChoir: Choir?,
    activeChoirId: Int,
    availableChoirsCount: Int,
    availableDestinations: List<AppDestination>,
    actions: WorkspaceActions,
    permissions: ChoirPermissions,
    entitlementSnapshot: WorkspacePlan?,
    capabilities: CapabilityData?,
    onOpenTeam: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenAttendance: (Int) -> Unit,
    onOpenEventQr: (Int) -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenScores: () -> Unit,
    onOpenAudio: () -> Unit,
    onOpenMetrics: () -> Unit,
    onOpenPlans: () -> Unit,
    onOpenNotificationInbox: () -> Unit,
    onOpenSendNotice: () -> Unit,
    onAcceptInvite: suspend (String, Int) -> ChoirInviteResponse,
    onRejectInvite: suspend (String) -> ChoirInviteResponse,
    onRefreshWorkspace: () -> Unit,
    onCentralNavAttendanceSynced: (Int) -> Unit,
    onCentralAgendaCueChanged: (Boolean, Boolean) -> Unit,
    onCentralUnreadCueChanged: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Choir ids are positive. Zero or less means no choir is active, which hides every choir-bound
    // section and skips the event and notice loads.
    val hasActiveChoir = activeChoirId > 0
    val roleCode = canonicalRoleCode(activeChoir?.role, capabilities?.role, userRole)
    val isDirector = isDirectorRole(activeChoir?.role, capabilities?.role, userRole)
    // Manager covers both director and assistant. It is the fallback for the notice-sending action
    // when the matrix lacks that capability.
    val isManager = roleCode == ROLE_DIRECTOR || roleCode == ROLE_ASSISTANT

    // What the role and plan allow, read the way the shell reads it: a loaded capability matrix
    // decides, the plan flags stand in without it.
    val agendaGate = capabilities?.agendaGate()
        ?: CapabilityFeatureGate(visible = true, enabled = entitlementSnapshot?.agendaEnabled() ?: true)
    // A fallback gate is always visible, and it is enabled unless a loaded plan snapshot turns the
    // feature off.
    val attendanceGate = capabilities?.attendanceQrGate()
        ?: CapabilityFeatureGate(visible = true, enabled = entitlementSnapshot?.attendanceEnabled() ?: true)
    // A premium lock on attendance overrides the QR capabilities below, so canGenerateQr and
    // canScanQr are both false whenever it holds.
    val attendanceLocked = attendanceGate.isPremiumLocked()
    // Requires an active choir in addition to what resolveCanSurfaceAttendanceContext returns. It
    // gates the attendance tiles, the attendance hero and the attendance context of the event
    // load.
    val canSurfaceAttendance = hasActiveChoir &&
        resolveCanSurfaceAttendanceContext(capabilities, actions, activeChoir != null)
    // The matrix value wins when capabilities are loaded; the workspace actions decide only
    // without them.
    val canGenerateQr = !attendanceLocked && (capabilities?.canGenerateAttendanceQr() ?: actions.canGenerateQr())
    val canScanQr = !attendanceLocked && (capabilities?.canScanAttendanceQr() ?: actions.canScanQr())
    val studyAccess = resolveStudyMaterialAccess(activeChoirId, permissions, actions, capabilities)
    // Null without a capability matrix, in which case the repertoire tile is never shown as
    // locked.
    val repertoireGate = capabilities?.repertoireGate()
    // The matrix decides only when it carries the send-notices capability at all. Otherwise
    // directors and assistants may send.
    val canSendNotices = if (capabilities?.hasSendNoticesCapability() == true) capabilities.canSendNotices() else isManager
    // Metrics open for a god user in the matrix, for a platform admin, or for a director.
    val canOpenMetrics = capabilities?.isGod() == true ||
        isPlatformAdmin(userRole, capabilities?.role) || isDirector
    // Needs both the Plans destination in the shell and a director or platform-admin role.
    val canOpenPlans = AppDestination.Plans in availableDestinations &&
        (isDirector || isPlatformAdmin(userRole, capabilities?.role))

    // State keyed on activeChoirId is rebuilt on a choir switch, so events and notices of the
    // previous choir never show. Loading starts true only when there is a choir to load for.
    var eventsLoading by remember(activeChoirId) { mutableStateOf(hasActiveChoir) }
    var nextEvent by remember(activeChoirId) { mutableStateOf<Event?>(null) }
    var attendanceEvent by remember(activeChoirId) { mutableStateOf<Event?>(null) }
    var notices by remember(activeChoirId) { mutableStateOf(HomeNoticeSnapshot()) }
    // Invitations belong to the user rather than the choir, so this state is not keyed and
    // survives a choir switch.
    var invitations by remember { mutableStateOf<List<InvitationDto>>(emptyList()) }
    var invitationsLoading by remember { mutableStateOf(true) }
    var invitationMessage by remember { mutableStateOf<String?>(null) }
    var busyInvitationId by remember { mutableStateOf<Int?>(null) }
    // Bumping this counter reruns the invitation effect. Retry and a successful answer both bump
    // it.
    var invitationsReload by remember { mutableIntStateOf(0) }
    // Vertical position of the invitation section inside the column. onGloballyPositioned keeps it
    // current, and the invitation hero scrolls to it.
    var invitationsOffset by remember { mutableIntStateOf(0) }
    // Id of the locked action whose plan-lock dialog is open; null while no dialog shows.
    var lockedActionId by remember { mutableStateOf<String?>(null) }

    // Events: the next one and the attendance event, both reported to the central button.
    LaunchedEffect(activeChoirId, canSurfaceAttendance, agendaGate.isPremiumLocked()) {
        // With no choir or a locked agenda nothing is requested. The cue still goes out as (false,
        // true), the same pair that is sent when no upcoming event is found.
        if (!hasActiveChoir || agendaGate.isPremiumLocked()) {
            eventsLoading = false
            onCentralAgendaCueChanged(false, true)
            return@LaunchedEffect
        }
        // May return a cached entry. It is null when the agenda request failed, which clears both
        // events.
        val entry = loadHomeEvents(activeChoirId, canSurfaceAttendance)
        nextEvent = entry?.nextEvent
        attendanceEvent = entry?.activeQrEvent
        // Loading ends even after a failed request, so the hero and the next-event card stop
        // waiting.
        eventsLoading = false
        // The attendance id is synced only when the entry was built with attendance context,
        // because otherwise its null activeQrEvent says nothing. Zero stands for no attendance
        // event.
        if (entry != null && entry.includedAttendanceContext) {
            onCentralNavAttendanceSynced(entry.activeQrEvent?.id ?: 0)
        }
        val upcoming = entry?.nextEvent
        // Without an upcoming event the second flag defaults to true.
        onCentralAgendaCueChanged(upcoming != null, upcoming?.isRehearsalEventType() ?: true)
    }

    // Unread notices of the active choir.
    LaunchedEffect(activeChoirId, userId) {
        // Without a choir the unread cue is turned off and nothing is requested.
        if (!hasActiveChoir) {
            onCentralUnreadCueChanged(false)
            return@LaunchedEffect
        }
        // A failed request keeps the previous snapshot and cue. choirs and userAccountCreatedAt
        // are not effect keys, so changes to them apply only at the next choir or user change.
        val snapshot = loadHomeNoticeSnapshot(activeChoirId, userId, userAccountCreatedAt, choirs)
            ?: return@LaunchedEffect
        notices = snapshot
        onCentralUnreadCueChanged(snapshot.unreadCount > 0)
    }

    // The user's pending invitations, again on Verificar and after an answer.
    LaunchedEffect(userId, invitationsReload) {
        // Runs on first composition, on a user change, and whenever invitationsReload is bumped.
        invitationsLoading = true
        try {
            invitations = loadPendingInvitations()
        } catch (e: CancellationException) {
            // Rethrown so that a rerun of this effect stops the old load instead of showing an
            // error.
            throw e
        } catch (_: Exception) {
            // A failed load shows an empty list with an error message rather than keeping the
            // previous invitations.
            invitations = emptyList()
            invitationMessage = context.getString(R.string.home_invitation_load_error)
        }
        invitationsLoading = false
    }

    // A blank token cannot be sent, so the user gets the token error and no request is made. A
    // missing voice is sent as 0.
    val acceptInvitation: (InvitationDto, Int?) -> Unit = accept@{ invitation, voiceId ->
        val token = invitation.resolvedToken()
        if (token.isBlank()) {
            invitationMessage = context.getString(R.string.home_invitation_token_error)
            return@accept
        }
        scope.launch {
            // busyInvitationId marks the invitation whose request is in flight. It is cleared once
            // the response arrives.
            busyInvitationId = invitation.id
            // onAcceptInvite suspends until the response arrives. The message is then built by
            // responseMessage, which is given the accept-error string.
            val response = onAcceptInvite(token, voiceId ?: 0)
            busyInvitationId = null
            invitationMessage = responseMessage(response, context.getString(R.string.home_invitation_accept_error))
            // The status is trimmed and lowercased before the comparison, so " Accepted " matches.
            // Both accepted and already_member reload the list and refresh the workspace.
            val status = response.status?.trim()?.lowercase()
            if (status == "accepted" || status == "already_member") {
                invitationsReload++
                onRefreshWorkspace()
            }
        }
    }
    // Same flow as accepting, but only a rejected status reloads the list and refreshes the
    // workspace.
    val rejectInvitation: (InvitationDto) -> Unit = reject@{ invitation ->
        val token = invitation.resolvedToken()
        if (token.isBlank()) {
            invitationMessage = context.getString(R.string.home_invitation_token_error)
            return@reject
        }
        scope.launch {
            busyInvitationId = invitation.id
            val response = onRejectInvite(token)
            busyInvitationId = null
            invitationMessage = responseMessage(response, context.getString(R.string.home_invitation_reject_error))
            if (response.status?.trim()?.lowercase() == "rejected") {
                invitationsReload++
                onRefreshWorkspace()
            }
        }
    }

    // Quick actions: what the role and plan allow; a locked one opens the plan-lock dialog.
    val attendanceEventId = attendanceEvent?.id ?: 0
    // A blank gate message becomes null, so the dialog falls back to premiumFeatureBlockedMessage.
    val attendanceLockMessage = attendanceGate.message?.takeIf { it.isNotBlank() }
    val attendanceTitle = stringResource(R.string.more_attendance)
    val attendanceLockTitle = stringResource(R.string.home_gate_attendance_blocked)
    // Order matters: the grid draws these tiles two per row in the order they are added.
    val primaryActions = buildList {
        if (canSurfaceAttendance) {
            // The QR shortcut needs a concrete event. It appears only when QR generation is
            // allowed and the loaded attendance event has a positive id.
            if (canGenerateQr && attendanceEventId > 0) {
                add(
                    HomeAction(
                        id = "attendance_qr",
                        title = stringResource(R.string.home_action_attendance_qr),
                        icon = Icons.Filled.QrCode2,
                        accent = SuccessColor,
                        locked = false,
                        onClick = { onOpenEventQr(attendanceEventId) },
                    ),
                )
            }
            // The attendance tile is added whenever attendance may surface, even with no event (id
            // 0). It is the only primary tile that the attendance gate can lock.
            add(
                HomeAction(
                    id = "attendance",
                    title = attendanceTitle,
                    icon = if (canScanQr && !canGenerateQr) Icons.Filled.QrCodeScanner else Icons.Filled.CheckCircle,
                    accent = SuccessColor,
                    locked = attendanceLocked,
                    lockTitle = attendanceLockTitle,
                    lockMessage = attendanceLockMessage,
                    onClick = { onOpenAttendance(attendanceEventId) },
                ),
            )
        }
        if (hasActiveChoir && studyAccess.canShowRepertoire) {
            // Locked only when the user cannot view the repertoire and the matrix reports a
            // premium lock on it.
            val repertoireLocked = !studyAccess.canViewRepertoire && repertoireGate?.isPremiumLocked() == true
            add(
                HomeAction(
                    id = "repertoire",
                    title = stringResource(R.string.nav_repertoire),
                    icon = Icons.Filled.AutoStories,
                    accent = BrandPlum,
                    locked = repertoireLocked,
                    lockMessage = repertoireGate?.message?.takeIf { it.isNotBlank() },
                    onClick = onOpenScores,
                ),
            )
            // The mix tile is dropped rather than locked, so a locked repertoire shows a single
            // locked tile.
            if (!repertoireLocked) {
                add(
                    HomeAction(
                        id = "repertoire_mix",
                        title = stringResource(R.string.home_action_repertoire_mix),
                        icon = Icons.Filled.GraphicEq,
                        accent = BrandPlum,
                        locked = false,
                        onClick = onOpenAudio,
                    ),
                )
            }
        }
        if (hasActiveChoir && studyAccess.canManageLibrary) {
            add(
                HomeAction(
                    id = "library",
                    title = stringResource(R.string.home_action_admin_library),
                    icon = Icons.Filled.LibraryMusic,
                    accent = BrandPrimary,
                    locked = false,
                    onClick = onOpenLibrary,
                ),
            )
        }
        if (hasActiveChoir && canSendNotices) {
            add(
                HomeAction(
                    id = "new_notice",
                    title = stringResource(R.string.home_action_new_notice),
                    icon = Icons.Filled.Campaign,
                    accent = BrandAccent,
                    locked = false,
                    onClick = onOpenSendNotice,
                ),
            )
        }
        // The inbox tile is always added, but the primary grid itself is drawn only with an active
        // choir.
        add(
            HomeAction(
                id = "notices",
                title = stringResource(R.string.home_action_notices_messages),
                icon = Icons.Filled.NotificationsActive,
                accent = WarningColor,
                locked = false,
                onClick = onOpenNotificationInbox,
            ),
        )
    }
    // Secondary actions are drawn with or without an active choir.
    val secondaryActions = buildList {
        // Always present. Its label is the team text when the user can manage the team or invite
        // members, and the choirs text otherwise.
        add(
            HomeAction(
                id = "team",
                title = stringResource(
                    if (actions.canManageTeam() || actions.canInviteMembers()) R.string.more_team else R.string.more_choirs,
                ),
                icon = Icons.Filled.Groups,
                accent = BrandTeal,
                locked = false,
                onClick = onOpenTeam,
            ),
        )
        if (canOpenMetrics) {
            add(
                HomeAction(
                    id = "metrics",
                    title = stringResource(R.string.more_metrics),
                    icon = Icons.Filled.Insights,
                    accent = BrandTeal,
                    locked = false,
                    onClick = onOpenMetrics,
                ),
            )
        }
        if (canOpenPlans) {
            add(
                HomeAction(
                    id = "plans",
                    title = stringResource(R.string.home_action_plans),
                    icon = Icons.Filled.Payments,
                    accent = BrandAccent,
                    locked = false,
                    onClick = onOpenPlans,
                ),
            )
        }
        add(
            HomeAction(
                id = "profile",
                title = stringResource(R.string.more_profile),
                icon = Icons.Filled.Person,
                accent = BrandPrimary,
                locked = false,
                onClick = onOpenProfile,
            ),
        )
    }
    // Every tile and the locked attendance hero go through this lambda, so a locked action opens
    // the dialog instead of running.
    val openAction: (HomeAction) -> Unit = { action ->
        if (action.locked) lockedActionId = action.id else action.onClick()
    }
    // Null when attendance cannot surface. resolveHomeHero uses it to decide whether the
    // attendance and event heroes get an action.
    val attendanceAction = primaryActions.firstOrNull { it.id == "attendance" }

    // attendanceEvent is filtered by canSurfaceAttendance here because the state can still hold an
    // event from an earlier load until the effect reruns.
    val hero = resolveHomeHero(
        attendanceEvent = attendanceEvent?.takeIf { canSurfaceAttendance },
        attendanceAction = attendanceAction,
        canGenerateQr = canGenerateQr,
        canScanQr = canScanQr,
        invitations = invitations,
        notices = notices,
        nextEvent = nextEvent,
        canOpenRepertoire = hasActiveChoir && studyAccess.canViewRepertoire,
        onOpenEventQr = onOpenEventQr,
        onOpenAttendance = onOpenAttendance,
        onOpenAction = openAction,
        onShowInvitations = { scope.launch { scrollState.animateScrollTo(invitationsOffset) } },
        onOpenNotificationInbox = onOpenNotificationInbox,
        onOpenScores = onOpenScores,
    )

    // One scrolling column. scrollState is shared with the invitation hero, which scrolls it to
    // invitationsOffset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        HomeGreeting(
            userName = userName,
            activeChoir = activeChoir,
            roleLabel = localizedRoleLabel(activeChoir?.role_label, activeChoir?.role, userRole),
            availableChoirsCount = availableChoirsCount,
            onOpenTeam = onOpenTeam,
        )

        // Without a choir, the no-choir card takes the place of both the hero and the counters.
        if (!hasActiveChoir) {
            HomeNoActiveChoirCard(availableChoirsCount = availableChoirsCount, onOpenTeam = onOpenTeam)
        } else {
            // The loading card replaces the hero only while the hero would be all-clear. An
            // invitation or notice hero shows at once, without waiting for events.
            if (hero.kind == HomeHeroKind.AllClear && eventsLoading) {
                LoadingStateCard(
                    title = stringResource(R.string.home_event_loading_title),
                    subtitle = stringResource(R.string.home_event_loading_subtitle),
                )
            } else {
                HomeHeroCard(hero)
            }
            // The counters read the same notice snapshot and invitation list that the hero uses.
            HomeMetricsRow(unreadCount = notices.unreadCount, pendingInvitations = invitations.size)
        }

        // Shown with or without an active choir, since invitations do not depend on it. Its
        // measured position feeds the hero's scroll target.
        MyInvitationsSection(
            invitations = invitations,
            isLoading = invitationsLoading,
            message = invitationMessage,
            busyInvitationId = busyInvitationId,
            onRetry = { invitationsReload++ },
            onAccept = acceptInvitation,
            onReject = rejectInvitation,
            modifier = Modifier.onGloballyPositioned { invitationsOffset = it.positionInParent().y.toInt() },
        )

        if (hasActiveChoir) {
            // The card is skipped when the hero already shows the next event. It is also skipped
            // while events load, so the empty card does not appear before the load ends.
            if (hero.kind != HomeHeroKind.Event && !eventsLoading) {
                HomeNextEventCard(nextEvent)
            }
            // The subtitle follows the canonical role. Any role other than director or assistant
            // gets the chorister text.
            SectionHeader(
                title = stringResource(R.string.home_section_quick_actions),
                subtitle = stringResource(
                    when (roleCode) {
                        ROLE_DIRECTOR -> R.string.home_section_director_subtitle
                        ROLE_ASSISTANT -> R.string.home_section_assistant_subtitle
                        else -> R.string.home_section_chorister_subtitle
                    },
                ),
            )
            HomeActionGrid(primaryActions, openAction)
        }
        Text(
            stringResource(R.string.home_secondary_actions),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        HomeActionGrid(secondaryActions, openAction)

        if (hasActiveChoir) {
            SectionHeader(
                title = stringResource(R.string.home_recent_activity),
                subtitle = stringResource(
                    R.string.home_dashboard_summary,
                    activeChoir?.name?.trim().orEmpty().ifBlank { stringResource(R.string.navigation_active_choir_fallback) },
                ),
            )
            // The attendance row shows only while that event has attendance open, and the notice
            // row only for a non-blank title. The invitation row names the first pending
            // invitation's choir.
            HomeRecentActivity(
                openAttendanceEvent = attendanceEvent?.takeIf { it.hasOpenAttendance() },
                latestNotice = notices.latestUnread?.title?.trim()?.takeIf { it.isNotBlank() },
                invitationChoir = invitations.firstOrNull()?.resolvedChoirName(),
            )
        }
    }

    // Looked up again on each composition, so a gate message that arrives later shows.
    (primaryActions + secondaryActions).firstOrNull { it.id == lockedActionId && it.locked }?.let { action ->
        PremiumFeatureGateDialog(
            title = action.lockTitle ?: action.title,
            message = action.lockMessage ?: premiumFeatureBlockedMessage(
                userRole = userRole,
                choirRole = activeChoir?.role,
                choirRoleLabel = activeChoir?.role_label,
                featureLabel = action.title,
            ),
            onViewPlans = {
                lockedActionId = null
                onOpenPlans()
            },
            onDismiss = { lockedActionId = null },
        )
    }
}

/**
 * The hero, first match wins: the attendance event, a pending invitation, the newest unread
 * notice, the next event, then all clear (with the repertoire at hand when it can be opened).
 */
@Composable
private fun resolveHomeHero(
    attendanceEvent: Event?,
    attendanceAction: HomeAction?,
    canGenerateQr: Boolean,
    canScanQr: Boolean,
    invitations: List<InvitationDto>,
    notices: HomeNoticeSnapshot,
    nextEvent: Event?,
    canOpenRepertoire: Boolean,
    onOpenEventQr: (Int) -> Unit,
    onOpenAttendance: (Int) -> Unit,
    onOpenAction: (HomeAction) -> Unit,
    onShowInvitations: () -> Unit,
    onOpenNotificationInbox: () -> Unit,
    onOpenScores: () -> Unit,
): HomeHeroState {
    // Composable only because it resolves string resources. It keeps no state and rebuilds the
    // hero on each composition.
    val attendanceId = attendanceEvent?.id ?: 0
    // The attendance hero needs a positive event id and the attendance action, which exists only
    // when attendance may surface.
    if (attendanceEvent != null && attendanceId > 0 && attendanceAction != null) {
        // When locked, the label falls back to the open text, but the click goes through
        // onOpenAction and opens the plan-lock dialog.
        val locked = attendanceAction.locked
        return HomeHeroState(
            eyebrow = stringResource(R.string.home_hero_attendance),
            title = attendanceEvent.displayTitle(),
            subtitle = "${attendanceEvent.secondaryMomentLabel()} · ${attendanceEvent.attendanceWindowLabel()}",
            cta = stringResource(
                when {
                    // Generating a QR outranks scanning, matching the onClick order below.
                    !locked && canGenerateQr -> R.string.home_action_attendance_qr
                    !locked && canScanQr -> R.string.home_cta_scan_qr
                    else -> R.string.home_action_open
                },
            ),
            icon = if (canScanQr && !canGenerateQr) Icons.Filled.QrCodeScanner else Icons.Filled.QrCode2,
            kind = HomeHeroKind.Attendance,
            accent = SuccessColor,
            onClick = when {
                // Parentheses make each branch a lambda value rather than a block that would run
                // at once.
                locked -> ({ onOpenAction(attendanceAction) })
                canGenerateQr -> ({ onOpenEventQr(attendanceId) })
                else -> ({ onOpenAttendance(attendanceId) })
            },
        )
    }
    // Only the first invitation is named. The title switches between the single and plural strings
    // by count.
    val invitation = invitations.firstOrNull()
    if (invitation != null) {
        return HomeHeroState(
            eyebrow = stringResource(R.string.home_hero_invitation),
            title = if (invitations.size == 1) {
                stringResource(R.string.home_one_pending_invitation)
            } else {
                stringResource(R.string.home_many_pending_invitations, invitations.size)
            },
            subtitle = stringResource(R.string.home_have_invitation, invitation.resolvedChoirName()),
            cta = stringResource(R.string.home_cta_view_invitation),
            icon = Icons.Filled.Mail,
            kind = HomeHeroKind.Invitation,
            accent = BrandAccent,
            onClick = onShowInvitations,
        )
    }
    val notice = notices.latestUnread
    if (notice != null) {
        // The subtitle prefers body_excerpt over body. A missing title or subtitle becomes an
        // empty string, and HomeHeroCard hides a blank subtitle.
        return HomeHeroState(
            eyebrow = stringResource(R.string.home_hero_notice),
            title = notice.title?.trim().orEmpty(),
            subtitle = (notice.body_excerpt ?: notice.body)?.trim().orEmpty(),
            cta = stringResource(R.string.home_cta_view_notice),
            icon = Icons.Filled.Campaign,
            kind = HomeHeroKind.Notice,
            accent = WarningColor,
            onClick = onOpenNotificationInbox,
        )
    }
    if (nextEvent != null) {
        // Compared with today's date: an event today reads as today, one on the next day as
        // tomorrow, and any other date, or a null date, as the next event.
        val day = nextEvent.calendarDate()
        val today = LocalDate.now()
        val eventId = nextEvent.id ?: 0
        // Opening needs an unlocked attendance action and a positive id. Otherwise the CTA is
        // empty, which hides the button, and onClick does nothing.
        val canOpen = attendanceAction != null && !attendanceAction.locked && eventId > 0
        return HomeHeroState(
            eyebrow = stringResource(
                when (day) {
                    today -> R.string.home_hero_event_today
                    today.plusDays(1) -> R.string.home_hero_event_tomorrow
                    else -> R.string.home_hero_next_event
                },
            ),
            title = nextEvent.displayTitle(),
            subtitle = "${nextEvent.primaryMomentLabel()} · ${nextEvent.secondaryMomentLabel()}",
            cta = if (canOpen) stringResource(R.string.home_action_open) else "",
            icon = Icons.Filled.Event,
            kind = HomeHeroKind.Event,
            accent = BrandTeal,
            onClick = { if (canOpen) onOpenAttendance(eventId) },
        )
    }
    // With nothing else to show, the repertoire becomes the hero when it can be opened; otherwise
    // a plain all-clear card without a button is shown.
    return HomeHeroState(
        eyebrow = stringResource(R.string.home_status_title),
        title = stringResource(R.string.home_hero_all_clear),
        subtitle = stringResource(R.string.home_hero_all_clear_subtitle),
        cta = if (canOpenRepertoire) stringResource(R.string.home_cta_open_repertoire) else "",
        icon = if (canOpenRepertoire) Icons.Filled.LibraryMusic else Icons.Filled.DoneAll,
        kind = if (canOpenRepertoire) HomeHeroKind.Repertoire else HomeHeroKind.AllClear,
        accent = if (canOpenRepertoire) BrandPlum else BrandPrimary,
        onClick = { if (canOpenRepertoire) onOpenScores() },
    )
}

@Composable
private fun HomeGreeting(
    userName: String,
    activeChoir: Choir?,
    roleLabel: String,
    availableChoirsCount: Int,
    onOpenTeam: () -> Unit,
) {
    // Takes the text before the first space after trimming: " First Last " gives "First", and a
    // single word is kept whole. A blank name falls back to the welcome text.
    val firstName = userName.trim().substringBefore(' ')
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = if (firstName.isNotBlank()) {
                stringResource(R.string.home_greeting, firstName)
            } else {
                stringResource(R.string.home_welcome_fallback)
            },
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        val choirName = activeChoir?.name?.trim().orEmpty()
        // The choir line, with the role label, is drawn only when the choir has a non-blank name.
        if (choirName.isNotBlank()) {
            Text(
                text = "$choirName · $roleLabel",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The link appears only when there is more than one choir to choose from.
        if (availableChoirsCount > 1) {
            TextButton(onClick = onOpenTeam, contentPadding = ButtonDefaults.TextButtonContentPadding) {
                Text(stringResource(R.string.home_choirs_available_multiple, availableChoirsCount))
            }
        }
    }
}

@Composable
private fun HomeNoActiveChoirCard(availableChoirsCount: Int, onOpenTeam: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        EmptyStateCard(
            title = stringResource(R.string.home_no_active_choir_title),
            subtitle = stringResource(R.string.home_no_active_choir_subtitle),
            body = when {
                // The body text depends on how many choirs are available: several, exactly one, or
                // none.
                availableChoirsCount > 1 -> stringResource(R.string.home_choirs_available_multiple, availableChoirsCount)
                availableChoirsCount == 1 -> stringResource(R.string.home_choirs_available_single)
                else -> stringResource(R.string.home_choirs_empty)
            },
            icon = Icons.Filled.Group,
        )
        Button(onClick = onOpenTeam, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.home_create_choir))
        }
    }
}

@Composable
private fun HomeHeroCard(hero: HomeHeroState) {
    // The card background fades the hero accent from 0.22 to 0.06 alpha.
    InteractiveSurfaceCard(
        modifier = Modifier.fillMaxWidth(),
        brush = Brush.linearGradient(listOf(hero.accent.copy(alpha = 0.22f), hero.accent.copy(alpha = 0.06f))),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(hero.accent.copy(alpha = 0.2f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(hero.icon, contentDescription = null, tint = hero.accent)
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    hero.eyebrow,
                    style = MaterialTheme.typography.labelLarge,
                    color = hero.accent,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(hero.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
        }
        if (hero.subtitle.isNotBlank()) {
            Spacer(Modifier.size(8.dp))
            Text(hero.subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A blank CTA leaves out both the spacer and the button, which is how the event and
        // all-clear heroes go without an action.
        if (hero.cta.isNotBlank()) {
            Spacer(Modifier.size(12.dp))
            Button(
                onClick = hero.onClick,
                colors = ButtonDefaults.buttonColors(containerColor = hero.accent, contentColor = Color.White),
            ) {
                Text(hero.cta)
            }
        }
    }
}

@Composable
private fun HomeMetricsRow(unreadCount: Int, pendingInvitations: Int) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // A zero count shows a word instead of 0. The invitation chip does the same.
        InsightChip(
            label = stringResource(R.string.home_metric_unread_notices),
            value = if (unreadCount > 0) unreadCount.toString() else stringResource(R.string.home_metric_no_unread_notices),
            icon = Icons.Filled.NotificationsActive,
            accent = WarningColor,
            modifier = Modifier.weight(1f),
        )
        InsightChip(
            label = stringResource(R.string.home_metric_pending_invitations),
            value = if (pendingInvitations > 0) pendingInvitations.toString() else stringResource(R.string.home_metric_all_clear),
            icon = Icons.Filled.Mail,
            accent = BrandAccent,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun HomeNextEventCard(nextEvent: Event?) {
    // A missing event gets the empty-state card instead.
    if (nextEvent == null) {
        EmptyStateCard(
            title = stringResource(R.string.home_event_empty_title),
            subtitle = stringResource(R.string.home_event_empty_subtitle),
            icon = Icons.Filled.EventBusy,
        )
        return
    }
    InteractiveSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.home_event_primary_title),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                nextEvent.displayTitle(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            ToneBadge(text = nextEvent.typeLabel(), color = BrandTeal)
        }
        Text(
            "${nextEvent.primaryMomentLabel()} · ${nextEvent.secondaryMomentLabel()}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun HomeActionGrid(actions: List<HomeAction>, onOpen: (HomeAction) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Tiles go two per row, so five actions give rows of 2, 2 and 1. The spacer with equal
        // weight keeps a lone last tile at half width.
        actions.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { action ->
                    HomeActionTile(action, onClick = { onOpen(action) }, modifier = Modifier.weight(1f))
                }
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun HomeActionTile(action: HomeAction, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Locked tiles stay clickable so that openAction can show the dialog. They only get a fainter
    // background (0.05 against 0.10) and a lock icon.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = action.accent.copy(alpha = if (action.locked) 0.05f else 0.10f),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(action.accent.copy(alpha = 0.18f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(action.icon, contentDescription = null, tint = action.accent, modifier = Modifier.size(20.dp))
            }
            Text(
                action.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (action.locked) {
                Icon(
                    Icons.Filled.Lock,
                    contentDescription = stringResource(R.string.more_locked),
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun HomeRecentActivity(openAttendanceEvent: Event?, latestNotice: String?, invitationChoir: String?) {
    // Rows keep this order: open attendance, latest notice, invitation. When none applies, a
    // single placeholder row is drawn instead.
    val rows = buildList {
        openAttendanceEvent?.let { add(Icons.Filled.QrCode2 to stringResource(R.string.home_recent_qr_open, it.displayTitle())) }
        latestNotice?.let { add(Icons.Filled.Campaign to stringResource(R.string.home_activity_notice, it)) }
        invitationChoir?.let { add(Icons.Filled.Mail to stringResource(R.string.home_activity_invitation, it)) }
    }
    if (rows.isEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.History, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                stringResource(R.string.home_recent_empty),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        rows.forEach { (icon, text) ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
                Text(text, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
