/*
 * Declares an English-named composable that passes all thirteen arguments straight through to
 * AsistenciaScreen, so callers reach the same attendance screen under either name.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.Composable
import com.quatetra.app.network.Choir

/**
 * Callers may omit onSuppressCentralQrAfterScan, which then falls back to AsistenciaScreenIntNoOp.
 */
@Composable
fun AttendanceScreen(
    activeChoirId: Int,
    activeChoir: Choir?,
    activeChoirName: String,
    userId: Int,
    userRole: String,
    focusedEventId: Int?,
    preferAttendanceEventHub: Boolean,
    canManageAttendance: Boolean,
    canScanAttendance: Boolean,
    canViewAttendanceSheet: Boolean,
    onOpenEventQr: (Int) -> Unit,
    onGoHome: () -> Unit,
    onSuppressCentralQrAfterScan: (Int) -> Unit = AsistenciaScreenIntNoOp,
) {
    // Named arguments bind each value to the parameter with the same name, so reordering either
    // signature cannot silently swap the three Boolean permission flags.
    AsistenciaScreen(
        activeChoirId = activeChoirId,
        activeChoir = activeChoir,
        activeChoirName = activeChoirName,
        userId = userId,
        userRole = userRole,
        focusedEventId = focusedEventId,
        preferAttendanceEventHub = preferAttendanceEventHub,
        canManageAttendance = canManageAttendance,
        canScanAttendance = canScanAttendance,
        canViewAttendanceSheet = canViewAttendanceSheet,
        onOpenEventQr = onOpenEventQr,
        onGoHome = onGoHome,
        onSuppressCentralQrAfterScan = onSuppressCentralQrAfterScan,
    )
}
