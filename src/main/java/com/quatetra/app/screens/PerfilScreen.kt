/*
 * Renders the profile screen as a scrolling column of cards: an identity header, an optional
 * editor for name and photo, theme chips, an optional saved-access card and log out. The screen
 * keeps only local editing state. Saving, theme changes, revoking access and logging out all go
 * back to the caller through callbacks, mostly wrapped in small action objects built with the
 * states they need. A newly picked photo gets a zoom and rotation preview whose bitmap is loaded
 * off the main thread. Revoking saved access needs a confirmation dialog drawn over the screen.
 */
package com.quatetra.app.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.network.Choir
import com.quatetra.app.ui.components.MediaPhotoBadge
import com.quatetra.app.ui.theme.ThemeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The signed-in user's profile: photo, name, role in the active choir and plan; the name and photo
 * editor (me/update.php), the theme, the saved device access and log out.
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
    // The context is used to decode the picked photo for the preview, and it is also handed to
    // SaveProfileAction.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on userName, so when the caller passes a new name, for example after a save, the field
    // resets to it and unsaved edits are dropped. selectedPhotoUri below follows profilePhotoUri
    // the same way.
    val editedName = remember(userName) { mutableStateOf(userName) }
    val isSaving = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<String?>(null) }
    val saveStatus = remember { mutableStateOf<String?>(null) }
    val selectedPhotoUri = remember(profilePhotoUri) { mutableStateOf(profilePhotoUri) }
    // These editing flags have no keys, so a new profilePhotoUri from the caller does not reset
    // the removal flag, zoom or rotation.
    val pendingRemovePhoto = remember { mutableStateOf(false) }
    val photoCropScale = remember { mutableStateOf(1f) }
    val photoRotationDegrees = remember { mutableStateOf(0f) }
    val showRevokeSavedAccessDialog = remember { mutableStateOf(false) }

    // The system's picker hands back the chosen image; a cancelled pick leaves the editor as it was.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A new pick starts from zoom 1 and rotation 0, cancels a pending removal and clears
            // old messages, so a status from a previous save is not shown next to the new photo.
            selectedPhotoUri.value = uri.toString()
            pendingRemovePhoto.value = false
            photoCropScale.value = 1f
            photoRotationDegrees.value = 0f
            saveStatus.value = null
            saveError.value = null
        }
    }
    // A blank selection, or one equal to the saved photo, is not new. With saved "a", selecting
    // "a" gives false, while selecting "b" gives true and shows the adjustment controls.
    val isNewPhoto = selectedPhotoUri.value.isNotBlank() && selectedPhotoUri.value != profilePhotoUri
    // The header always shows the saved photo, never the new pick. Once removal is pending it
    // shows none, so the badge gets a null url and only the name.
    val shownPhotoUri = if (pendingRemovePhoto.value) "" else profilePhotoUri

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                MediaPhotoBadge(
                    url = shownPhotoUri.takeIf { it.isNotBlank() },
                    name = userName,
                    seed = null,
                    size = 96.dp,
                    contentDescription = "Foto de perfil",
                )
                Text(userName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                if (userEmail.isNotBlank()) {
                    Text(userEmail, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The role in the active choir wins over the account role. The choir name is
                // appended after " · " only when it is not blank, and if both role texts are blank
                // the line is hidden.
                val roleText = activeChoirRoleText.ifBlank { userRole }
                val choirName = activeChoir?.name?.takeIf { it.isNotBlank() }
                if (roleText.isNotBlank()) {
                    Text(
                        text = listOfNotNull(roleText, choirName).joinToString(" · "),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The count line appears only for two or more choirs.
                if (choirs.size > 1) {
                    Text(
                        text = "Participas en ${choirs.size} coros",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The plan line needs a non-blank planName. The status label from planStatusLabel
                // is added only when entitlementStatus is not blank.
                if (!planName.isNullOrBlank()) {
                    Text(
                        text = listOfNotNull("Plan $planName", entitlementStatus.takeIf { it.isNotBlank() }?.let { planStatusLabel(it) })
                            .joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // Without edit permission the whole editor card is left out, not just disabled.
        if (canEditProfile) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Editar perfil", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    OutlinedTextField(
                        value = editedName.value,
                        onValueChange = EditedNameChangedAction(editedName, saveStatus, saveError),
                        label = perfilNameFieldLabel,
                        singleLine = true,
                        enabled = !isSaving.value,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The preview, zoom and rotation apply only to a newly picked photo; the saved
                    // photo cannot be adjusted here.
                    if (isNewPhoto) {
                        // The decode runs on Dispatchers.IO and is keyed on the selection, so a
                        // new pick restarts it and cancels the old load. Until a load finishes,
                        // the bitmap stays null.
                        val previewBitmap = produceState<ImageBitmap?>(null, selectedPhotoUri.value) {
                            value = withContext(Dispatchers.IO) { loadProfileBitmap(selectedPhotoUri.value, context) }
                        }
                        PhotoAdjustPreview(
                            cropScale = photoCropScale.value,
                            rotationDegrees = photoRotationDegrees.value,
                            previewBitmap = previewBitmap,
                        )
                        Text("Zoom", style = MaterialTheme.typography.labelMedium)
                        // Zoom is limited to 1 to 3 times, and 1 is the value every new pick
                        // starts from.
                        Slider(
                            value = photoCropScale.value,
                            onValueChange = { photoCropScale.value = it },
                            valueRange = 1f..3f,
                            enabled = !isSaving.value,
                        )
                        // The modulo keeps the angle at 0, 90, 180 or 270; for example 270 + 90 =
                        // 360, and 360 % 360 is 0.
                        OutlinedButton(
                            onClick = { photoRotationDegrees.value = (photoRotationDegrees.value + 90f) % 360f },
                            enabled = !isSaving.value,
                            content = perfilRotatePhotoLabel,
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = PickPhotoAction(photoPicker),
                            enabled = !isSaving.value,
                            content = perfilChangePhotoLabel,
                        )
                        // Remove is offered for a new pick, or for a saved photo that is not
                        // already marked for removal.
                        if (isNewPhoto || (profilePhotoUri.isNotBlank() && !pendingRemovePhoto.value)) {
                            OutlinedButton(
                                onClick = RemovePhotoAction(
                                    selectedPhotoUri,
                                    pendingRemovePhoto,
                                    photoCropScale,
                                    saveStatus,
                                    saveError,
                                ),
                                enabled = !isSaving.value,
                                content = perfilRemovePhotoLabel,
                            )
                        }
                    }
                    saveError.value?.let { error ->
                        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    saveStatus.value?.let { status ->
                        Text(status, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                    }
                    // The action gets both the caller's current name and photo and every edited
                    // state, and it is the only control here that calls onSaveProfile. The button
                    // stays disabled while isSaving is true.
                    Button(
                        onClick = SaveProfileAction(
                            scope,
                            editedName,
                            userName,
                            context,
                            profilePhotoUri,
                            onSaveProfile,
                            isSaving,
                            saveError,
                            saveStatus,
                            selectedPhotoUri,
                            pendingRemovePhoto,
                            photoCropScale,
                            photoRotationDegrees,
                        ),
                        enabled = !isSaving.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        SaveButtonLabel(isSaving)
                    }
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Tema", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The screen keeps no theme state of its own. The selected chip moves only
                    // when the caller passes back a new currentThemeMode after onThemeModeChange.
                    FilterChip(
                        selected = currentThemeMode == ThemeMode.SYSTEM,
                        onClick = SelectSystemThemeAction(onThemeModeChange),
                        label = perfilSystemThemeLabel,
                        leadingIcon = perfilSystemThemeIcon,
                    )
                    FilterChip(
                        selected = currentThemeMode == ThemeMode.LIGHT,
                        onClick = SelectLightThemeAction(onThemeModeChange),
                        label = perfilLightThemeLabel,
                        leadingIcon = perfilLightThemeIcon,
                    )
                    FilterChip(
                        selected = currentThemeMode == ThemeMode.DARK,
                        onClick = SelectDarkThemeAction(onThemeModeChange),
                        label = perfilDarkThemeLabel,
                        leadingIcon = perfilDarkThemeIcon,
                    )
                }
            }
        }

        // The card appears only while the caller reports saved device access.
        if (hasSavedDeviceAccess) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        stringResource(R.string.profile_saved_access_title),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(stringResource(R.string.profile_saved_access_description), style = MaterialTheme.typography.bodyMedium)
                    // This button only opens the confirmation dialog; onRevokeSavedDeviceAccess
                    // runs only from its confirm button.
                    OutlinedButton(
                        onClick = ShowRevokeDialogAction(showRevokeSavedAccessDialog),
                        content = perfilRemoveSavedAccessLabel,
                    )
                }
            }
        }

        // Log out calls onLogout directly, with no confirmation step.
        OutlinedButton(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth(),
            content = perfilLogoutLabel,
        )
    }

    // An outside tap and the cancel button use the same dismiss action. Confirm gets both the
    // revoke callback and the dialog flag.
    if (showRevokeSavedAccessDialog.value) {
        AlertDialog(
            onDismissRequest = RevokeSavedAccessDismissAction(showRevokeSavedAccessDialog),
            title = perfilRevokeTitle,
            text = perfilRevokeText,
            confirmButton = {
                TextButton(
                    onClick = RevokeConfirmAction(onRevokeSavedDeviceAccess, showRevokeSavedAccessDialog),
                    content = perfilRevokeConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = RevokeSavedAccessDismissAction(showRevokeSavedAccessDialog),
                    content = perfilRevokeCancelLabel,
                )
            },
        )
    }
}
