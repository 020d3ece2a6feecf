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
import com.quatetra.app.ui.theme.ThemeMode

/**
 * Placeholder for the Profile screen: shows its title only, until the screen is written.
 */
@Composable
fun PerfilScreen(
    userName: String,
    userEmail: String,
    userRole: String,
    activeChoirRoleText: String,
    canEditProfile: Boolean,
    profilePhotoUri: String,
    activeChoir: Choir?,
    choirs: List<Choir>,
    currentThemeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    onSaveProfile: (String, String?) -> Unit,
    onRefreshWorkspace: () -> Unit,
    onLogout: () -> Unit,
    hasSavedDeviceAccess: Boolean,
    onRevokeSavedDeviceAccess: () -> Unit,
    planName: String?,
    entitlementStatus: String,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.nav_profile), style = MaterialTheme.typography.titleLarge)
    }
}
