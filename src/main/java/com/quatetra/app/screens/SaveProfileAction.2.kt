package com.quatetra.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveProfileAction(
    private val scope: CoroutineScope,
    private val editedName: MutableState<String>,
    private val userName: String,
    private val context: Context,
    private val profilePhotoUri: String,
    private val onSaveProfile: (String, String) -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val saveError: MutableState<String?>,
    private val saveStatus: MutableState<String?>,
    private val selectedPhotoUri: MutableState<String>,
    private val pendingRemovePhoto: MutableState<Boolean>,
    private val photoCropScale: MutableState<Float>,
    private val photoRotationDegrees: MutableState<Float>,
) : Function0<Unit> {
    override fun invoke() {
        // Surrounding spaces are trimmed, and a blank edit falls back to the trimmed current name,
        // so "   " saves userName instead of an empty name.
        val nameToSave = editedName.value.trim().ifBlank { userName.trim() }
        // The name is read here, at click time, while the other states are handed over and read by
        // saveProfileFromEditor when it runs.
        scope.launch {
            saveProfileFromEditor(
                context = context,
                nameToSave = nameToSave,
                currentProfilePhotoUri = profilePhotoUri,
                onSaveProfile = onSaveProfile,
                isSaving = isSaving,
                saveError = saveError,
                saveStatus = saveStatus,
                selectedPhotoUri = selectedPhotoUri,
                pendingRemovePhoto = pendingRemovePhoto,
                photoCropScale = photoCropScale,
                photoRotationDegrees = photoRotationDegrees,
            )
        }
    }
}
