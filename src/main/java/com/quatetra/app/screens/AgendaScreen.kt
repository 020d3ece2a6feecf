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
import com.quatetra.app.network.CapabilityFeatureGate

/**
 * Placeholder for the Agenda screen: shows its title only, until the screen is written.
 */
@Composable
fun AgendaScreen(
    activeChoirId: Int,
    canCreateEvents: Boolean,
    canEditEvents: Boolean,
    canManageAttendance: Boolean,
    canScanAttendance: Boolean,
    agendaGate: CapabilityFeatureGate,
    onOpenAttendanceEvent: (Int) -> Unit,
    onOpenEventQr: (Int) -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.nav_agenda), style = MaterialTheme.typography.titleLarge)
    }
}
