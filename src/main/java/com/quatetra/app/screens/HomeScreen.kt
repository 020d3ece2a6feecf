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
import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.network.CapabilityData
import com.quatetra.app.network.Choir
import com.quatetra.app.network.ChoirInviteResponse
import com.quatetra.app.network.ChoirPermissions
import com.quatetra.app.network.WorkspaceActions
import com.quatetra.app.network.WorkspacePlan

/**
 * Placeholder for the Home screen: shows its title only, until the screen is written.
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
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.nav_home), style = MaterialTheme.typography.titleLarge)
    }
}
