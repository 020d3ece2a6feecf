/*
 * Holds one immutable snapshot of the UI: session and user fields, choirs, workspace permission
 * data, navigation, open screens and auth form state. Derived values are computed lazily from the
 * constructor fields and read through plain getters. The top-level functions decide feature
 * visibility: resolveStudyMaterialAccess settles repertoire and library access,
 * resolveModuleDestinations turns that, plan flags and capability gates into feature destinations,
 * and availableDestinations wraps those with the fixed entries.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.network.CapabilityData
import com.quatetra.app.network.Choir
import com.quatetra.app.network.ChoirPermissions
import com.quatetra.app.network.WorkspaceActions
import com.quatetra.app.network.WorkspaceMenuItem
import com.quatetra.app.network.WorkspaceModules
import com.quatetra.app.network.WorkspacePlan
import com.quatetra.app.push.PushNotificationTarget
import com.quatetra.app.screens.RepertorioSection
import com.quatetra.app.screens.ScoreViewerMode
import com.quatetra.app.session.SavedCredentials

/**
 * Every field has a default, so AppUiState() is the logged-out state on the Login gate and Login
 * auth screen; changes are made with copy.
 */
data class AppUiState(
    val isLoggedIn: Boolean = false,
    val accessToken: String = "",
    val userId: Int = 0,
    val userAccountCreatedAt: String? = null,
    val userName: String = "",
    val userEmail: String = "",
    val userRole: String = "",
    val profilePhotoUri: String = "",
    val choirs: List<Choir> = emptyList(),
    val activeChoirId: Int = 0,
    val activeChoir: Choir? = null,
    val permissions: ChoirPermissions = ChoirPermissions(),
    val actions: WorkspaceActions = WorkspaceActions(),
    val modules: WorkspaceModules = WorkspaceModules(),
    val menu: List<WorkspaceMenuItem> = emptyList(),
    val planStatus: String = "",
    val plan: WorkspacePlan? = null,
    val capabilities: CapabilityData? = null,
    val gate: AppGate = AppGate.Login,
    val selectedDestination: AppDestination = AppDestination.Home,
    val navigationBackStack: List<AppDestination> = emptyList(),
    val openedScoreId: Int? = null,
    val openedScoreChoirId: Int? = null,
    val openedScoreMode: ScoreViewerMode = ScoreViewerMode.PARTITURA,
    val openedEventQrId: Int? = null,
    val focusedAttendanceEventId: Int? = null,
    val attendancePreferEventHub: Boolean = false,
    val openedNotification: PushNotificationTarget? = null,
    val previousDestinationBeforeViewer: AppDestination = AppDestination.Home,
    val previousDestinationBeforeEventQr: AppDestination = AppDestination.Home,
    val previousDestinationBeforeNotification: AppDestination = AppDestination.Home,
    val repertorioSection: RepertorioSection = RepertorioSection.PARTITURAS,
    val isLoading: Boolean = false,
    val isWorkspaceRefreshing: Boolean = false,
    val isInitialStateResolved: Boolean = false,
    val pendingChoirId: Int = 0,
    val errorMessage: String? = null,
    val workspaceErrorMessage: String? = null,
    val workspaceRecoveryNoticeMessage: String? = null,
    val workspaceRecoveryNoticeKey: String? = null,
    val workspaceRecoveryNoticeDismissedKey: String? = null,
    val showOnboardingWeb: Boolean = false,
    val pendingCredentials: SavedCredentials? = null,
    val authScreen: AuthScreen = AuthScreen.Login,
    val registrationEmail: String = "",
    val registrationMessage: String = "",
    val registrationWindowHours: Int = 72,
    val registrationFieldErrors: Map<String, String> = emptyMap(),
    val sendNoticeOpen: Boolean = false,
    val centralQrPulseDismissedKeys: Set<String> = emptySet(),
    val centralQrAttendanceSuppressedKeys: Set<String> = emptySet(),
    val centralNavAttendanceEventId: Int? = null,
) {
    // The lazy caches sit in the class body, so they are outside equals, hashCode and copy; each
    // copy is a new instance that recomputes them on first read. NONE does no locking, and Kotlin
    // leaves a concurrent first read undefined. Only choirs with a resolvedId above zero are
    // counted.
    private val availableChoirsCountCache by lazy(LazyThreadSafetyMode.NONE) {
        choirs.count { choir -> choir.resolvedId() > 0 }
    }

    private val moduleDestinationsCache by lazy(LazyThreadSafetyMode.NONE) {
        resolveModuleDestinations(
            modules = modules,
            plan = plan,
            actions = actions,
            capabilities = capabilities,
            permissions = permissions,
            activeChoirId = activeChoirId,
        )
    }

    // Logged out gives an empty list. Otherwise Home comes first, then the module destinations,
    // then six fixed entries; distinct keeps the first of any repeat. Modules [Choirs, Agenda]
    // give Home, Choirs, Agenda, Notifications, Profile, Plans, Metrics, Support, More.
    private val availableDestinationsCache by lazy(LazyThreadSafetyMode.NONE) {
        if (!isLoggedIn) {
            emptyList()
        } else {
            buildList {
                add(AppDestination.Home)
                addAll(moduleDestinationsCache)
                add(AppDestination.Notifications)
                add(AppDestination.Profile)
                add(AppDestination.Plans)
                add(AppDestination.Metrics)
                add(AppDestination.Support)
                add(AppDestination.More)
            }.distinct()
        }
    }

    // True once any source offers something: an active or listed choir with a positive id, a menu
    // entry with a non-blank id, a usable action, or a non-empty module list.
    private val canRenderWorkspaceContextCache by lazy(LazyThreadSafetyMode.NONE) {
        (activeChoir?.resolvedId() ?: 0) > 0 ||
            choirs.any { choir -> choir.resolvedId() > 0 } ||
            menu.hasUsableEntries() ||
            actions.hasUsableActions() ||
            moduleDestinationsCache.isNotEmpty()
    }

    val availableChoirsCount: Int get() = availableChoirsCountCache

    // The count cannot go below zero, so this is true exactly when no choir has a positive
    // resolvedId, even if the list holds id-0 entries.
    val hasNoChoirsAssigned: Boolean get() = availableChoirsCount <= 0

    val hasMultipleChoirs: Boolean get() = availableChoirsCount > 1

    val canSwitchChoir: Boolean get() = hasMultipleChoirs

    val canCreateFirstChoir: Boolean get() = isLoggedIn && hasNoChoirsAssigned

    val canRenderWorkspaceContext: Boolean get() = canRenderWorkspaceContextCache

    val moduleDestinations: List<AppDestination> get() = moduleDestinationsCache

    val availableDestinations: List<AppDestination> get() = availableDestinationsCache

    val canNavigateBack: Boolean get() = navigationBackStack.isNotEmpty()

    // The last back-stack element is where back goes; an empty stack gives null here and false for
    // canNavigateBack.
    val backDestination: AppDestination? get() = navigationBackStack.lastOrNull()

    // Storing the notice key as dismissed hides it, and a notice with a new key shows again. If
    // both keys are null they match, so the notice stays hidden even with a message.
    val hasVisibleWorkspaceRecoveryNotice: Boolean
        get() = !workspaceRecoveryNoticeMessage.isNullOrBlank() &&
            workspaceRecoveryNoticeKey != workspaceRecoveryNoticeDismissedKey
}

/**
 * True when at least one action flag is granted; canRenderWorkspaceContext and
 * hasUsableWorkspacePermissions build on it.
 */
fun WorkspaceActions.hasUsableActions(): Boolean =
    canCreateEvent() || canEditEvent() ||
        canGenerateQr() || canScanQr() ||
        canViewAttendanceSheet() || canViewMaterials() ||
        canCreateChoir() || canEditChoir() ||
        canManageScores() || canManageTeam() ||
        canInviteMembers()

fun WorkspaceModules.hasUsableModules(): Boolean =
    canShowChoirs() || canShowAgenda() ||
        canShowRepertoire() || canShowAttendance() ||
        canShowProfile()

// A menu entry counts only when it carries a non-blank id.
fun List<WorkspaceMenuItem>.hasUsableEntries(): Boolean =
    any { !it.id.isNullOrBlank() }

fun hasUsableWorkspacePermissions(
    actions: WorkspaceActions,
    modules: WorkspaceModules,
    menu: List<WorkspaceMenuItem>,
): Boolean = actions.hasUsableActions() || modules.hasUsableModules() || menu.hasUsableEntries()

// Capability data, when present, takes precedence over the permission flags.
fun resolveStudyMaterialAccess(
    activeChoirId: Int,
    permissions: ChoirPermissions,
    actions: WorkspaceActions,
    capabilities: CapabilityData?,
): StudyMaterialAccess {
    // Ids of zero or below mean no active choir. All results need one except canShowEntry on the
    // capability path, which a visible premium-locked gate can make true.
    val hasActiveChoir = activeChoirId > 0
    val repertoireGate = capabilities?.repertoireGate()
    val hasCapabilities = capabilities != null
    // Score management from actions or permissions also grants viewing; managing ignores
    // canViewMaterials.
    val permissionCanView = hasActiveChoir &&
        (actions.canViewMaterials() || actions.canManageScores() || permissions.canManageScores())
    val permissionCanManage = hasActiveChoir &&
        (actions.canManageScores() || permissions.canManageScores())
    val canShowRepertoire = if (hasCapabilities) {
        hasActiveChoir && capabilities?.canViewRepertoire() == true
    } else {
        permissionCanView
    }
    val canManageLibrary = if (hasCapabilities) {
        hasActiveChoir && capabilities?.canManageScores() == true
    } else {
        permissionCanManage
    }
    // Example: capabilities present, activeChoirId 0, gate visible and premium-locked gives
    // canShowRepertoire false but canShowEntry true. A hidden gate gives false whatever else
    // holds.
    val canShowEntry = if (hasCapabilities) {
        (repertoireGate == null || repertoireGate.isVisible()) &&
            (canShowRepertoire || repertoireGate?.isPremiumLocked() == true)
    } else {
        permissionCanView
    }
    return StudyMaterialAccess(canShowRepertoire, canManageLibrary, canShowEntry)
}

fun resolveModuleDestinations(
    modules: WorkspaceModules,
    plan: WorkspacePlan?,
    actions: WorkspaceActions,
    capabilities: CapabilityData? = null,
    permissions: ChoirPermissions = ChoirPermissions(),
    activeChoirId: Int = 0,
): List<AppDestination> {
    val agendaGate = capabilities?.agendaGate()
    val attendanceGate = capabilities?.attendanceQrGate()
    val repertoireGate = capabilities?.repertoireGate()
    val hasCapabilities = capabilities != null
    val studyAccess = resolveStudyMaterialAccess(activeChoirId, permissions, actions, capabilities)

    // A capability gate decides when present; otherwise the plan flag, with no plan counting as
    // visible. Repertoire has no plan flag, so it defaults to visible.
    val agendaVisible = agendaGate?.isVisible() ?: (plan == null || plan.agendaEnabled())
    val attendanceVisible = attendanceGate?.isVisible() ?: (plan == null || plan.attendanceEnabled())
    val repertoireVisible = repertoireGate?.isVisible() ?: true

    // Agenda access comes from its module flag or any event, QR or attendance-sheet action;
    // attendance access is the same minus event create and edit.
    val hasAgendaAccess = modules.canShowAgenda() || actions.canCreateEvent() || actions.canEditEvent() ||
        actions.canGenerateQr() || actions.canScanQr() || actions.canViewAttendanceSheet()
    val hasAttendanceAccess = modules.canShowAttendance() || actions.canGenerateQr() || actions.canScanQr() ||
        actions.canViewAttendanceSheet()
    val hasRepertoireAccess = modules.canShowRepertoire() || studyAccess.canShowRepertoire
    val canManageLibrary = studyAccess.canManageLibrary

    val showAgenda = if (hasCapabilities) {
        agendaVisible
    } else {
        agendaVisible && (hasAgendaAccess || agendaGate?.isPremiumLocked() == true)
    }
    // With capabilities only gate visibility counts: a visible attendance gate adds Attendance
    // even with no attendance action or module.
    val showAttendance = if (hasCapabilities) {
        attendanceVisible
    } else {
        attendanceVisible && (hasAttendanceAccess || attendanceGate?.isPremiumLocked() == true)
    }
    // On the capability path repertoire also needs studyAccess viewing, which requires an active
    // choir.
    val showRepertoire = if (hasCapabilities) {
        repertoireVisible && studyAccess.canShowRepertoire
    } else {
        repertoireVisible && (hasRepertoireAccess || repertoireGate?.isPremiumLocked() == true)
    }

    // Order is fixed with Choirs always first; Biblioteca depends only on canManageLibrary, with
    // no gate or plan check.
    val destinations = buildList {
        add(AppDestination.Choirs)
        if (showAgenda) add(AppDestination.Agenda)
        if (showRepertoire) add(AppDestination.Repertorio)
        if (canManageLibrary) add(AppDestination.Biblioteca)
        if (showAttendance) add(AppDestination.Attendance)
    }

    // The when is the lambda's value, so it must cover every AppDestination and a new destination
    // will not compile until placed here. EventQr and ScoreViewer never pass.
    return destinations.filter { destination ->
        when (destination) {
            AppDestination.Choirs,
            AppDestination.Notifications,
            AppDestination.Home,
            AppDestination.Modules,
            AppDestination.More,
            AppDestination.Plans,
            AppDestination.Metrics,
            AppDestination.Support,
            AppDestination.Profile,
            -> true
            AppDestination.Agenda -> agendaVisible
            AppDestination.Attendance -> attendanceVisible
            AppDestination.Biblioteca -> canManageLibrary
            AppDestination.Repertorio -> showRepertoire
            AppDestination.EventQr,
            AppDestination.ScoreViewer,
            -> false
        }
    }.distinct()
}
