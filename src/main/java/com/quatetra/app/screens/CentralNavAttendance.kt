/*
 * Decides whether central navigation should surface attendance, then picks the event id to use.
 * resolveCanSurfaceAttendanceContext uses the capability matrix when one is loaded and falls back
 * to the workspace action flags when it is null. fetchCentralNavAttendanceEventId calls the API
 * only when that result is true and the choir id is positive. It then sorts the events by time and
 * lets firstRelevantAttendanceEvent choose one by priority.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.CapabilityData
import com.quatetra.app.network.Event
import com.quatetra.app.network.WorkspaceActions
import java.time.LocalDateTime

internal fun resolveCanSurfaceAttendanceContext(
    capabilities: CapabilityData?,
    actions: WorkspaceActions,
    hasActiveChoir: Boolean,
): Boolean {
    val attendanceGate = capabilities?.attendanceQrGate()
    val capabilityMatrixLoaded = capabilities != null
    // A missing gate never locks; only a present gate that is not enabled blocks all three
    // matrix-based permissions.
    val isGateLocked = attendanceGate != null && !attendanceGate.isEnabled()
    val canGenerateQr = if (capabilityMatrixLoaded) {
        !isGateLocked && (capabilities?.canGenerateAttendanceQr() == true)
    } else {
        actions.canGenerateQr()
    }
    val canScanQr = if (capabilityMatrixLoaded) {
        !isGateLocked && (capabilities?.canScanAttendanceQr() == true)
    } else {
        actions.canScanQr()
    }
    val canViewAttendanceSheet = if (capabilityMatrixLoaded) {
        !isGateLocked && (capabilities?.canViewAttendanceSheet() == true)
    } else {
        actions.canViewAttendanceSheet()
    }
    val hasAnyAttendanceAction = canGenerateQr || canScanQr || canViewAttendanceSheet
    // Without a matrix, an active choir with no allowed action is treated as premium-locked. So
    // the context still surfaces, with false, false, false and true giving true.
    val isAttendancePremiumLocked = (attendanceGate?.isPremiumLocked() == true) ||
        (!capabilityMatrixLoaded && hasActiveChoir && !hasAnyAttendanceAction)

    return hasAnyAttendanceAction || isAttendancePremiumLocked
}

internal suspend fun fetchCentralNavAttendanceEventId(
    choirId: Int,
    canSurfaceAttendanceContext: Boolean,
): Int? {
    // Returns null without a network call for ids of 0 or less, or when the context is hidden.
    if (choirId <= 0 || !canSurfaceAttendanceContext) return null
    val eventResponse = ApiClient.apiService.getEventos(choirId)
    // Events with no moment sort last as LocalDateTime.MAX, and an id of 0 or less becomes null.
    return eventResponse.items()
        .sortedBy { it.eventMoment() ?: LocalDateTime.MAX }
        .firstRelevantAttendanceEvent()
        ?.id
        ?.takeIf { it > 0 }
}

internal fun List<Event>.firstRelevantAttendanceEvent(): Event? {
    val now = LocalDateTime.now()
    // now is captured once so every check uses the same instant. Open attendance ranks first, then
    // happening, immediate upcoming, later same day and the rest, with ties going to the earliest
    // moment.
    return filter { event -> event.isRelevantForAttendanceFab(now) }
        .sortedWith(
            compareBy<Event> { event ->
                when {
                    event.hasOpenAttendance() -> 0
                    event.isHappeningNow(now) -> 1
                    event.isImmediateUpcoming(now) -> 2
                    event.isSameLocalDayFutureBeyondImmediateWindow(now) -> 3
                    else -> 4
                }
            }.thenBy { event -> event.eventMoment() ?: LocalDateTime.MAX },
        )
        .firstOrNull()
}
