/*
 * Maps each navigation destination to the screen it shows, passing that screen only what it needs
 * from AppUiState and from the permission flags, gates and callbacks the caller fixed when it
 * built the instance. Nothing is held between calls: every recomposition reads the current state
 * fields again, so a change in AppUiState reaches the visible screen without rebuilding this
 * object. Leaving a screen goes one of two ways: moves inside the shell become
 * onDestinationSelected with a fixed target, and everything else is forwarded to the caller's
 * callback under the name the screen expects.
 */
package com.quatetra.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.push.PushNotificationTarget
import com.quatetra.app.screens.AgendaScreen
import com.quatetra.app.screens.AttendanceScreen
import com.quatetra.app.screens.CorosScreen
import com.quatetra.app.screens.HomeScreen
import com.quatetra.app.screens.LibraryScreen
import com.quatetra.app.screens.MetricsScreen
import com.quatetra.app.screens.NotificationInboxScreen
import com.quatetra.app.screens.PerfilScreen
import com.quatetra.app.screens.PlansScreen
import com.quatetra.app.screens.RepertorioScreen
import com.quatetra.app.screens.ScoreViewerMode
import com.quatetra.app.screens.SupportScreen

/**
 * [AppDestinationContent] (per-destination [androidx.compose.animation.AnimatedContent] body).
 *
 * Renders the screen that belongs to the current [AppDestination], wiring it to the captured state and callbacks.
 */
internal class AppDestinationContent(
    private val state: com.quatetra.app.state.AppUiState,
    private val onDestinationSelected: (AppDestination) -> Unit,
    private val onOpenAttendance: (Int) -> Unit,
    private val onOpenEventQr: (Int) -> Unit,
    private val onOpenLibrary: () -> Unit,
    private val onOpenScores: () -> Unit,
    private val onOpenAudio: () -> Unit,
    private val onOpenPlans: () -> Unit,
    private val onOpenNotificationInbox: () -> Unit,
    private val onOpenSendNotice: () -> Unit,
    private val onAcceptInvite: suspend (String, Int) -> com.quatetra.app.network.ChoirInviteResponse,
    private val onRejectInvite: suspend (String) -> com.quatetra.app.network.ChoirInviteResponse,
    private val onRefreshWorkspace: () -> Unit,
    private val onChoirLeft: (Int) -> Unit,
    private val onCentralNavAttendanceSynced: (Int) -> Unit,
    private val onCentralAgendaCueChanged: (Boolean, Boolean) -> Unit,
    private val onCentralUnreadCueChanged: (Boolean) -> Unit,
    private val pendingInviteToken: String?,
    private val onInviteTokenConsumed: () -> Unit,
    private val onValidateInvite: suspend (String) -> com.quatetra.app.network.ChoirInviteResponse,
    private val onCreateChoir: (String) -> Unit,
    private val onActiveChoirSelected: (Int) -> Unit,
    private val metricsTileEnabled: Boolean,
    private val metricsGate: com.quatetra.app.network.CapabilityFeatureGate,
    private val canCreateEvents: Boolean,
    private val canEditEvents: Boolean,
    private val canManageAttendance: Boolean,
    private val canScanAttendance: Boolean,
    private val agendaGate: com.quatetra.app.network.CapabilityFeatureGate,
    private val canViewAttendanceSheet: Boolean,
    private val onSuppressCentralQrAfterScan: (Int) -> Unit,
    private val repertoireGate: com.quatetra.app.network.CapabilityFeatureGate,
    private val onOpenScoreViewer: (Int, ScoreViewerMode) -> Unit,
    private val canManageScores: Boolean,
    private val onOpenNotificationDetailFromInbox: (PushNotificationTarget) -> Unit,
    private val onJoinChoirWithInviteToken: (String) -> Unit,
    private val currentThemeMode: com.quatetra.app.ui.theme.ThemeMode,
    private val onThemeModeChange: (com.quatetra.app.ui.theme.ThemeMode) -> Unit,
    private val onProfileSave: (String, String?) -> Unit,
    private val onLogout: () -> Unit,
    private val hasSavedDeviceAccess: Boolean,
    private val onRevokeSavedDeviceAccess: () -> Unit,
    private val canOpenRepertoireFromMore: Boolean,
    private val showRepertoireTileInMore: Boolean,
    private val canOpenTeamFromMore: Boolean,
    private val showMetricsTileInMore: Boolean,
    private val agendaTileEnabled: Boolean,
    private val showPlansTileInMore: Boolean,
) {
    // The operator form lets an instance be passed directly as the AnimatedContent content lambda.
    // Each call renders exactly one screen for the destination it is given.
    @Composable
    @Suppress("LongMethod")
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        currentDestination: AppDestination,
    ) {
        // A destination with no branch of its own falls into the final else and draws nothing.
        when (currentDestination) {
            // HomeScreen gets the role checks as state.actions, state.permissions and
            // state.capabilities and decides itself what to offer; the constructor's precomputed
            // flags such as canCreateEvents are not passed to it. The three central cue callbacks
            // are forwarded exactly as the caller gave them.
            AppDestination.Home -> {
                // Team, Profile and Metrics are reached by switching the destination, while the
                // other Home actions are forwarded to the caller's callbacks unchanged.
                HomeScreen(
                    userName = state.userName,
                    userRole = state.userRole,
                    userId = state.userId,
                    userAccountCreatedAt = state.userAccountCreatedAt,
                    choirs = state.choirs,
                    activeChoir = state.activeChoir,
                    activeChoirId = state.activeChoirId,
                    availableChoirsCount = state.availableChoirsCount,
                    availableDestinations = state.availableDestinations,
                    actions = state.actions,
                    permissions = state.permissions,
                    entitlementSnapshot = state.plan,
                    capabilities = state.capabilities,
                    onOpenTeam = {
                        onDestinationSelected(AppDestination.Choirs)
                    },
                    onOpenProfile = {
                        onDestinationSelected(AppDestination.Profile)
                    },
                    onOpenAttendance = onOpenAttendance,
                    onOpenEventQr = onOpenEventQr,
                    onOpenLibrary = onOpenLibrary,
                    onOpenScores = onOpenScores,
                    onOpenAudio = onOpenAudio,
                    onOpenMetrics = {
                        onDestinationSelected(AppDestination.Metrics)
                    },
                    onOpenPlans = onOpenPlans,
                    onOpenNotificationInbox = onOpenNotificationInbox,
                    onOpenSendNotice = onOpenSendNotice,
                    onAcceptInvite = onAcceptInvite,
                    onRejectInvite = onRejectInvite,
                    onRefreshWorkspace = onRefreshWorkspace,
                    onCentralNavAttendanceSynced = onCentralNavAttendanceSynced,
                    onCentralAgendaCueChanged = onCentralAgendaCueChanged,
                    onCentralUnreadCueChanged = onCentralUnreadCueChanged,
                )
            }

            // Modules renders the same HomeScreen with exactly the same arguments as Home. A
            // change to either call has to be copied to the other, or the two destinations will
            // start to differ.
            AppDestination.Modules -> {
                // Because Home and Modules are separate destinations, switching between them still
                // changes the AnimatedContent target even though the same screen is drawn. Both
                // calls hand state.plan over under the name entitlementSnapshot.
                HomeScreen(
                    userName = state.userName,
                    userRole = state.userRole,
                    userId = state.userId,
                    userAccountCreatedAt = state.userAccountCreatedAt,
                    choirs = state.choirs,
                    activeChoir = state.activeChoir,
                    activeChoirId = state.activeChoirId,
                    availableChoirsCount = state.availableChoirsCount,
                    availableDestinations = state.availableDestinations,
                    actions = state.actions,
                    permissions = state.permissions,
                    entitlementSnapshot = state.plan,
                    capabilities = state.capabilities,
                    onOpenTeam = {
                        onDestinationSelected(AppDestination.Choirs)
                    },
                    onOpenProfile = {
                        onDestinationSelected(AppDestination.Profile)
                    },
                    onOpenAttendance = onOpenAttendance,
                    onOpenEventQr = onOpenEventQr,
                    onOpenLibrary = onOpenLibrary,
                    onOpenScores = onOpenScores,
                    onOpenAudio = onOpenAudio,
                    onOpenMetrics = {
                        onDestinationSelected(AppDestination.Metrics)
                    },
                    onOpenPlans = onOpenPlans,
                    onOpenNotificationInbox = onOpenNotificationInbox,
                    onOpenSendNotice = onOpenSendNotice,
                    onAcceptInvite = onAcceptInvite,
                    onRejectInvite = onRejectInvite,
                    onRefreshWorkspace = onRefreshWorkspace,
                    onCentralNavAttendanceSynced = onCentralNavAttendanceSynced,
                    onCentralAgendaCueChanged = onCentralAgendaCueChanged,
                    onCentralUnreadCueChanged = onCentralUnreadCueChanged,
                )
            }

            // The screen gets the pending invite token together with onInviteTokenConsumed, and
            // the same onAcceptInvite and onRejectInvite as Home, so an invite answered from
            // either screen goes through one pair of callbacks. canManageTeam and canInviteMembers
            // are asked of state.actions on each recomposition rather than taken from the
            // constructor.
            AppDestination.Choirs -> {
                // Creation is offered if either the state flag or the canCreateChoir action allows
                // it. If the flag is false but the action returns true, the screen still gets
                // true.
                CorosScreen(
                    activeChoirId = state.activeChoirId,
                    choirs = state.choirs,
                    pendingChoirId = state.pendingChoirId,
                    userName = state.userName,
                    canCreateFirstChoir = state.canCreateFirstChoir || state.actions.canCreateChoir(),
                    canManageTeam = state.actions.canManageTeam(),
                    canInviteMembers = state.actions.canInviteMembers(),
                    isWorkspaceRefreshing = state.isWorkspaceRefreshing,
                    workspaceErrorMessage = state.workspaceErrorMessage,
                    onRefreshWorkspace = onRefreshWorkspace,
                    onChoirLeft = onChoirLeft,
                    pendingInviteToken = pendingInviteToken,
                    onInviteTokenConsumed = onInviteTokenConsumed,
                    onValidateInvite = onValidateInvite,
                    onAcceptInvite = onAcceptInvite,
                    onRejectInvite = onRejectInvite,
                    onCreateChoir = onCreateChoir,
                    onActiveChoirSelected = onActiveChoirSelected,
                )
            }

            // This branch draws only when the Plans destination itself is selected. The More tile
            // and Home reach plans through the onOpenPlans callback instead, not by selecting this
            // destination here.
            AppDestination.Plans -> {
                // PlansScreen receives state.plan as it is, so it has to handle a null
                // entitlement.
                PlansScreen(
                    entitlement = state.plan,
                    status = state.planStatus,
                    capabilities = state.capabilities,
                )
            }

            // The tile flag and the capability gate are passed separately, so the screen gets the
            // caller's enablement and the gate side by side. Back always selects Home rather than
            // the previous destination, even when Metrics was opened from More.
            AppDestination.Metrics -> {
                // The plan name prefers state.plan and uses the subscription plan_name only when
                // the plan or its name is null. With plan = null and plan_name = "Pro", the screen
                // gets "Pro".
                MetricsScreen(
                    tileEnabled = metricsTileEnabled,
                    capabilityGate = metricsGate,
                    activeChoirName = state.activeChoir?.name,
                    planName = state.plan?.name ?: state.capabilities?.subscription?.plan_name,
                    onBackToHome = {
                        onDestinationSelected(AppDestination.Home)
                    },
                )
            }

            // All four event permissions come from the constructor, not from state.actions, so the
            // caller is the only place they are decided. The agenda receives only the active choir
            // id, not the choir list.
            AppDestination.Agenda -> {
                // Opening an event's attendance from the agenda uses the same onOpenAttendance
                // callback as Home.
                AgendaScreen(
                    activeChoirId = state.activeChoirId,
                    canCreateEvents = canCreateEvents,
                    canEditEvents = canEditEvents,
                    canManageAttendance = canManageAttendance,
                    canScanAttendance = canScanAttendance,
                    agendaGate = agendaGate,
                    onOpenAttendanceEvent = onOpenAttendance,
                    onOpenEventQr = onOpenEventQr,
                )
            }

            // The focused event and the event-hub preference are read from state, so the screen
            // opens on whatever was stored there before navigating. Back selects Home.
            AppDestination.Attendance -> {
                // The choir name is trimmed, and a null or blank result falls back to the string
                // resource. For example, "  Alto  " shows as "Alto", while "   " or a missing
                // choir shows the fallback text.
                AttendanceScreen(
                    activeChoirId = state.activeChoirId,
                    activeChoir = state.activeChoir,
                    activeChoirName = state.activeChoir?.name?.trim()?.takeIf { it.isNotBlank() }
                        ?: stringResource(id = R.string.navigation_active_choir_fallback),
                    userId = state.userId,
                    userRole = state.userRole,
                    focusedEventId = state.focusedAttendanceEventId,
                    preferAttendanceEventHub = state.attendancePreferEventHub,
                    canManageAttendance = canManageAttendance,
                    canScanAttendance = canScanAttendance,
                    canViewAttendanceSheet = canViewAttendanceSheet,
                    onOpenEventQr = onOpenEventQr,
                    onGoHome = {
                        onDestinationSelected(AppDestination.Home)
                    },
                    onSuppressCentralQrAfterScan = onSuppressCentralQrAfterScan,
                )
            }

            // Opening a score calls onOpenScoreViewer with an id and a ScoreViewerMode instead of
            // selecting AppDestination.ScoreViewer, whose branch below draws nothing.
            AppDestination.Repertorio -> {
                // The repertoire opens on the section stored in state.repertorioSection.
                RepertorioScreen(
                    activeChoirId = state.activeChoirId,
                    capabilityGate = repertoireGate,
                    initialSection = state.repertorioSection,
                    onOpenScoreViewer = onOpenScoreViewer,
                )
            }

            // The library opens items through the same onOpenScoreViewer callback as the
            // repertoire, so both lists share one viewer entry point and its modes.
            AppDestination.Biblioteca -> {
                // Library management reuses the canManageScores flag, the same value the More
                // screen receives as canManageLibrary.
                LibraryScreen(
                    activeChoirId = state.activeChoirId,
                    canManageLibrary = canManageScores,
                    onOpenViewer = onOpenScoreViewer,
                )
            }

            // onOpenOwnershipSettings is wired to onRefreshWorkspace, so that action refreshes the
            // workspace rather than moving to another destination. Opening a notice and joining a
            // choir by invite token both go to the caller's callbacks.
            AppDestination.Notifications -> {
                // The inbox is scoped to the active choir and also receives the full choir list
                // along with the user's id and account creation time.
                NotificationInboxScreen(
                    activeChoirId = state.activeChoirId,
                    currentUserId = state.userId,
                    currentUserAccountCreatedAt = state.userAccountCreatedAt,
                    choirs = state.choirs,
                    onOpenOwnershipSettings = onRefreshWorkspace,
                    onOpenNotificationDetail = onOpenNotificationDetailFromInbox,
                    onJoinChoirWithInviteToken = onJoinChoirWithInviteToken,
                )
            }

            // The role line is derived from the whole state by activeChoirRoleLabel. Theme mode is
            // passed both as the current value and as a change callback. Saving calls
            // onProfileSave with a String and a nullable String.
            AppDestination.Profile -> {
                // Profile editing is gated by canEditChoir. planName here comes only from
                // state.plan, with no capabilities fallback, unlike the Metrics and Support
                // branches.
                PerfilScreen(
                    userName = state.userName,
                    userEmail = state.userEmail,
                    userRole = state.userRole,
                    activeChoirRoleText = activeChoirRoleLabel(state),
                    canEditProfile = state.actions.canEditChoir(),
                    profilePhotoUri = state.profilePhotoUri,
                    activeChoir = state.activeChoir,
                    choirs = state.choirs,
                    currentThemeMode = currentThemeMode,
                    onThemeModeChange = onThemeModeChange,
                    onSaveProfile = onProfileSave,
                    onRefreshWorkspace = onRefreshWorkspace,
                    onLogout = onLogout,
                    hasSavedDeviceAccess = hasSavedDeviceAccess,
                    onRevokeSavedDeviceAccess = onRevokeSavedDeviceAccess,
                    planName = state.plan?.name,
                    entitlementStatus = state.planStatus,
                )
            }

            // Example for the status: planStatus "" with subscription status "active" gives
            // "active", while planStatus "trial" is kept whatever the subscription says. Back
            // selects Profile, not Home.
            AppDestination.Support -> {
                // The status falls back to the capabilities subscription status only when
                // planStatus is blank. If capabilities or its status is null, orEmpty() passes ""
                // instead of null.
                SupportScreen(
                    userName = state.userName,
                    userEmail = state.userEmail,
                    userId = state.userId,
                    activeChoirName = state.activeChoir?.name,
                    activeChoirId = state.activeChoirId,
                    planName = state.plan?.name ?: state.capabilities?.subscription?.plan_name,
                    entitlementStatus = state.planStatus.ifBlank { state.capabilities?.subscription?.status.orEmpty() },
                    onBackToProfile = {
                        onDestinationSelected(AppDestination.Profile)
                    },
                )
            }

            // The Notifications tile selects the destination directly, whereas Home's inbox action
            // uses the onOpenNotificationInbox callback. Library opens through onOpenLibrary, and
            // canManageLibrary is the same canManageScores flag that Biblioteca gets.
            AppDestination.More -> {
                // Visibility and enablement are passed as separate flags: the show*Option values
                // decide whether a tile appears, and the *AccessEnabled values decide whether it
                // opens. Plans, Scores and Library go through their own callbacks. Every other
                // tile switches the destination through onDestinationSelected.
                MoreScreen(
                    canManageLibrary = canManageScores,
                    canOpenRepertoire = canOpenRepertoireFromMore,
                    showRepertoireOption = showRepertoireTileInMore,
                    canOpenTeam = canOpenTeamFromMore,
                    showMetricsOption = showMetricsTileInMore,
                    metricsAccessEnabled = metricsTileEnabled,
                    choirAgendaAccessEnabled = agendaTileEnabled,
                    showPlansOption = showPlansTileInMore,
                    onOpenCoros = {
                        onDestinationSelected(AppDestination.Choirs)
                    },
                    onOpenRepertorio = {
                        onDestinationSelected(AppDestination.Repertorio)
                    },
                    onOpenEventos = {
                        onDestinationSelected(AppDestination.Agenda)
                    },
                    onOpenScores = onOpenScores,
                    onOpenMetricas = {
                        onDestinationSelected(AppDestination.Metrics)
                    },
                    onOpenNotifications = {
                        onDestinationSelected(AppDestination.Notifications)
                    },
                    onOpenPerfil = {
                        onDestinationSelected(AppDestination.Profile)
                    },
                    onOpenSoporte = {
                        onDestinationSelected(AppDestination.Support)
                    },
                    onOpenPlans = {
                        onOpenPlans()
                    },
                    onOpenBiblioteca = onOpenLibrary,
                    onLogout = onLogout,
                )
            }

            // EventQr and ScoreViewer emit nothing here, and neither does any destination that
            // reaches the final else. For those, the AnimatedContent frame for that destination
            // stays empty.
            AppDestination.EventQr -> {}

            AppDestination.ScoreViewer -> {}

            else -> {}
        }
    }
}
