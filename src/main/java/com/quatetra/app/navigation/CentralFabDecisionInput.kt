/*
 * Gathers choir, attendance, agenda, repertoire, permission, plan-lock and unread-notification
 * state, plus a CentralDynamicCue, into one immutable value from which a central FAB decision can
 * be made.
 */
package com.quatetra.app.navigation

import androidx.compose.ui.graphics.Color

/**
 * As a data class, inputs with equal fields compare equal and hash alike; the attendance event id
 * and both accent colors may be null.
 */
internal data class CentralFabDecisionInput(
    val activeChoirId: Int,
    val relevantAttendanceEventId: Int?,
    val attendanceAccentColor: Color?,
    val suppressedAttendanceFabKeys: Set<String>,
    val hasUpcomingAgendaEvent: Boolean,
    val agendaCueIsRehearsal: Boolean,
    val agendaAccentColor: Color?,
    val canUseAgenda: Boolean,
    val agendaPlanLocked: Boolean,
    val attendancePlanLocked: Boolean,
    val canScanAttendance: Boolean,
    val canManageAttendance: Boolean,
    val canViewAttendanceSheet: Boolean,
    val scanOnlyUser: Boolean,
    val hasActiveChoir: Boolean,
    val hasUnreadNotifications: Boolean,
    val dynamicCue: CentralDynamicCue,
    val canUseRepertoire: Boolean,
)
