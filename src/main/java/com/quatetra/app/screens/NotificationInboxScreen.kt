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
import com.quatetra.app.push.PushNotificationTarget

/**
 * Placeholder for the notification inbox: shows its title only, until the screen is written.
 */
@Composable
fun NotificationInboxScreen(
    activeChoirId: Int,
    currentUserId: Int,
    currentUserAccountCreatedAt: String?,
    choirs: List<Choir>,
    onOpenOwnershipSettings: () -> Unit,
    onOpenNotificationDetail: (PushNotificationTarget) -> Unit,
    onJoinChoirWithInviteToken: (String) -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.notification_inbox_title), style = MaterialTheme.typography.titleLarge)
    }
}
