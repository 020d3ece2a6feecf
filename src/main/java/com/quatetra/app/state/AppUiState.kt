package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.network.CapabilityData
import com.quatetra.app.network.ChoirPermissions
import com.quatetra.app.network.WorkspaceActions
import com.quatetra.app.network.WorkspaceMenuItem
import com.quatetra.app.network.WorkspaceModules
import com.quatetra.app.network.WorkspacePlan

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

/**
 * Any one granted action, visible module or menu entry with an id is enough. All three empty gives
 * false.
 */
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
    // Only positive choir ids count as an active choir. With 0 or a negative id, every grant below
    // is false.
    val hasActiveChoir = activeChoirId > 0
    val repertoireGate = capabilities?.repertoireGate()
    val hasCapabilities = capabilities != null
    val permissionCanView = hasActiveChoir &&
        (actions.canViewMaterials() || actions.canManageScores() || permissions.canManageScores())
    val permissionCanManage = hasActiveChoir &&
        (actions.canManageScores() || permissions.canManageScores())
    // With capabilities present, the action and permission flags are ignored here.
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
    // With capabilities, a premium-locked repertoire keeps its entry even when viewing is denied,
    // unless its gate hides it. A missing gate counts as visible.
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

    // A missing gate falls back to the plan flags, and a missing plan means visible.
    val agendaVisible = agendaGate?.isVisible() ?: (plan == null || plan.agendaEnabled())
    val attendanceVisible = attendanceGate?.isVisible() ?: (plan == null || plan.attendanceEnabled())
    val repertoireVisible = repertoireGate?.isVisible() ?: true

    val hasAgendaAccess = modules.canShowAgenda() || actions.canCreateEvent() || actions.canEditEvent() ||
        actions.canGenerateQr() || actions.canScanQr() || actions.canViewAttendanceSheet()
    val hasAttendanceAccess = modules.canShowAttendance() || actions.canGenerateQr() || actions.canScanQr() ||
        actions.canViewAttendanceSheet()
    val hasRepertoireAccess = modules.canShowRepertoire() || studyAccess.canShowRepertoire
    val canManageLibrary = studyAccess.canManageLibrary

    // With capabilities, agenda and attendance follow gate or plan visibility only, and the access
    // flags are ignored.
    val showAgenda = if (hasCapabilities) {
        agendaVisible
    } else {
        agendaVisible && (hasAgendaAccess || agendaGate?.isPremiumLocked() == true)
    }
    val showAttendance = if (hasCapabilities) {
        attendanceVisible
    } else {
        attendanceVisible && (hasAttendanceAccess || attendanceGate?.isPremiumLocked() == true)
    }
    val showRepertoire = if (hasCapabilities) {
        repertoireVisible && studyAccess.canShowRepertoire
    } else {
        repertoireVisible && (hasRepertoireAccess || repertoireGate?.isPremiumLocked() == true)
    }

    // The order of the adds sets the order of the returned list, and Choirs is always first.
    val destinations = buildList {
        add(AppDestination.Choirs)
        if (showAgenda) add(AppDestination.Agenda)
        if (showRepertoire) add(AppDestination.Repertorio)
        if (canManageLibrary) add(AppDestination.Biblioteca)
        if (showAttendance) add(AppDestination.Attendance)
    }

    // This filter always keeps Choirs and would drop EventQr and ScoreViewer. For example, with no
    // capabilities, a null plan, only canScanQr granted and activeChoirId 0, the result is
    // [Choirs, Agenda, Attendance].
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
