/*
 * Holds fixed slot contents that the profile screen hands to Material buttons, text fields, theme
 * chips and the revoke-access dialog. Because each is a top-level value, every call site gets the
 * same lambda instance. Button contents are RowScope lambdas, so the icon sits before the label in
 * the button's row. Title, label and icon slots are plain composables.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.SettingsBrightness
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatetra.app.R

// Composable lambdas of the profile screen that capture nothing: button contents (RowScope) and
// the title, text, label and icon slots of fields, chips and the revoke dialog.

private val perfilButtonIconModifier = Modifier.padding(end = 8.dp).size(18.dp)

/**
 * Some labels are literal Spanish text and others come from string resources, so only the
 * resource-based ones change with the device locale.
 */
internal val perfilChangePhotoLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.PhotoCamera, contentDescription = null, modifier = perfilButtonIconModifier)
    Text("Cambiar foto")
}

internal val perfilRemovePhotoLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Delete, contentDescription = null, modifier = perfilButtonIconModifier)
    Text("Quitar foto")
}

internal val perfilRotatePhotoLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.RotateRight, contentDescription = null, modifier = perfilButtonIconModifier)
    Text("Girar")
}

internal val perfilLogoutLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = perfilButtonIconModifier)
    Text(stringResource(R.string.more_logout))
}

internal val perfilRemoveSavedAccessLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Key, contentDescription = null, modifier = perfilButtonIconModifier)
    Text(stringResource(R.string.profile_saved_access_remove))
}

/**
 * The two revoke-dialog buttons carry text only, with no leading icon and so no icon modifier.
 */
internal val perfilRevokeConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.profile_saved_access_revoke_confirm))
}

internal val perfilRevokeCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.profile_saved_access_revoke_cancel))
}

internal val perfilRevokeTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.profile_saved_access_revoke_title))
}

internal val perfilRevokeText: @Composable () -> Unit = {
    Text(stringResource(R.string.profile_saved_access_revoke_message))
}

internal val perfilNameFieldLabel: @Composable () -> Unit = {
    Text("Nombre")
}

internal val perfilSystemThemeLabel: @Composable () -> Unit = {
    Text("Sistema")
}

internal val perfilLightThemeLabel: @Composable () -> Unit = {
    Text("Claro")
}

internal val perfilDarkThemeLabel: @Composable () -> Unit = {
    Text("Oscuro")
}

/**
 * Theme-chip icons keep the 18 dp size of the button icons but drop the end padding, since no text
 * follows them inside the slot.
 */
internal val perfilSystemThemeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.SettingsBrightness, contentDescription = null, modifier = Modifier.size(18.dp))
}

internal val perfilLightThemeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.LightMode, contentDescription = null, modifier = Modifier.size(18.dp))
}

internal val perfilDarkThemeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.DarkMode, contentDescription = null, modifier = Modifier.size(18.dp))
}
