package com.quatetra.app.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.network.Choir

/**
 * Placeholder for the Attendance screen (AttendanceScreen forwards here): shows its title only, until the screen is written.
 */
@Composable
fun AsistenciaScreen(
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
    onSuppressCentralQrAfterScan: (Int) -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.more_attendance), style = MaterialTheme.typography.titleLarge)
    }
}
