/*
 * Saves the profile editor's name and photo. SaveProfileAction chooses the name and starts
 * saveProfileFromEditor in the given scope, which calls submitProfileUpdate to send the multipart
 * request. The editor's MutableState holders are shared across these steps: isSaving covers the
 * whole attempt, and saveError and saveStatus are cleared first and then filled with the outcome.
 * On success, the photo selection, the removal flag, the zoom and the turn are reset. A rejected
 * response or an exception thrown before that reset leaves them as they were, so the user can try
 * again.
 */
package com.quatetra.app.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.quatetra.app.media.jpegImagePart
import com.quatetra.app.media.renderAdjustedPhotoJpeg
import com.quatetra.app.media.textPart
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.ProfileUpdateResponse
import com.quatetra.app.state.extractBackendMessage
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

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
        // A name that is blank after trimming, such as "   ", is replaced by the trimmed userName.
        // The value is read before launching, so typing during the save does not change what is
        // sent.
        val nameToSave = editedName.value.trim().ifBlank { userName.trim() }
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

internal suspend fun saveProfileFromEditor(
    context: Context,
    nameToSave: String,
    currentProfilePhotoUri: String,
    onSaveProfile: (String, String) -> Unit,
    isSaving: MutableState<Boolean>,
    saveError: MutableState<String?>,
    saveStatus: MutableState<String?>,
    selectedPhotoUri: MutableState<String>,
    pendingRemovePhoto: MutableState<Boolean>,
    photoCropScale: MutableState<Float>,
    photoRotationDegrees: MutableState<Float>,
) {
    try {
        // isSaving is set before the request so the UI can show progress. The finally block clears
        // it on every exit, including the early return.
        isSaving.value = true
        saveError.value = null
        saveStatus.value = null
        val response = submitProfileUpdate(
            context,
            nameToSave,
            selectedPhotoUri.value,
            currentProfilePhotoUri,
            pendingRemovePhoto.value,
            photoCropScale.value,
            photoRotationDegrees.value
        )
        // Case and surrounding spaces are ignored, so " Failed " counts as a rejection. A null
        // status becomes empty and does not reject by itself.
        val normalizedStatus = response.status?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // Only an explicit false fails this check; a null success flag passes.
        val invalidResponse = response.success == false ||
            normalizedStatus in setOf("error", "failed", "failure")
        if (invalidResponse) {
            // A blank backend message counts as missing, so the fixed fallback text is shown
            // instead.
            val backendMessage = response.message?.takeIf { it.isNotBlank() }
            Log.w(
                "PerfilScreen",
                "profile_image_save_rejected status=${response.status.orEmpty()} " +
                    "message=${backendMessage.orEmpty()} selectedPhotoUri=${selectedPhotoUri.value}"
            )
            saveError.value = backendMessage ?: "No se pudo guardar la foto."
            return
        }
        // Prefer the freshly fetched profile; fall back to the one in the update response.
        val refreshedProfile = try {
            // If this refresh throws or returns no item, the profile carried in the update
            // response is used.
            ApiClient.apiService.getProfile().item()
        } catch (refreshError: Exception) {
            null
        } ?: response.item()
        // If neither profile has a non-blank display name, the submitted name is kept.
        val resolvedName = refreshedProfile?.displayName()?.takeIf { it.isNotBlank() } ?: nameToSave
        // When there is no profile at all, the photo URI becomes an empty string.
        val resolvedPhotoUri = refreshedProfile?.photoUri().orEmpty()
        onSaveProfile(
            resolvedName,
            resolvedPhotoUri
        )
        // Using the saved URI as the selection means a later save skips the upload when that URI
        // is blank or http(s).
        selectedPhotoUri.value = resolvedPhotoUri
        pendingRemovePhoto.value = false
        // A zoom of 1 and a turn of 0 reset the adjustments for the next pick.
        photoCropScale.value = 1f
        photoRotationDegrees.value = 0f
        saveStatus.value = response.message ?: "Cambios guardados correctamente."
    } catch (error: HttpException) {
        // Reading the error body can fail too; any such failure gives an empty body, so the
        // message lookup still runs.
        val errorBody = runCatching { error.response()?.errorBody()?.string().orEmpty() }
            .getOrElse { "" }
        val backendMessage = extractBackendMessage(errorBody)
        Log.e(
            "PerfilScreen",
            "profile_image_save_failed code=${error.code()} body=$errorBody",
            error
        )
        // 401 and 403 always get fixed texts. Other codes use the backend message when there is
        // one.
        saveError.value = when (error.code()) {
            401 -> "Tu sesión expiró. Volvé a iniciar sesión para guardar los cambios."
            403 -> "No tienes permiso para modificar esta foto."
            500 -> backendMessage ?: "El servidor no pudo guardar la foto. Probalo de nuevo en unos minutos."
            else -> backendMessage ?: "No se pudo guardar la foto. Probalo de nuevo."
        }
    } catch (error: Exception) {
        Log.e("PerfilScreen", "profile_image_save_failed message=${error.message.orEmpty()}", error)
        saveError.value = "No se pudo guardar el perfil. Probalo de nuevo."
    } finally {
        isSaving.value = false
    }
}

/**
 * Posts the profile edit to me/update.php: the name always, the removal flag when the photo was
 * removed, and a newly picked photo (a local URI, not the current remote one) as a square JPEG
 * with the chosen zoom and turn applied.
 */
internal suspend fun submitProfileUpdate(
    context: Context,
    name: String,
    selectedPhotoUri: String,
    currentProfilePhotoUri: String,
    removePhoto: Boolean,
    cropScale: Float,
    rotationDegrees: Float,
): ProfileUpdateResponse {
    // The URI is trimmed so surrounding spaces do not make the current URI look new.
    val selected = selectedPhotoUri.trim()
    // A content URI that differs from the current one counts as new. An https URI, or one equal to
    // the current URI, does not.
    val isNewPhoto = selected.isNotBlank() &&
        selected != currentProfilePhotoUri &&
        !selected.startsWith("http://", ignoreCase = true) &&
        !selected.startsWith("https://", ignoreCase = true)
    // Removal takes priority: when removePhoto is true, no image is sent even if a new one was
    // picked.
    val imagePart = if (isNewPhoto && !removePhoto) {
        // Decoding and encoding run on the IO dispatcher. A null result throws, and
        // saveProfileFromEditor reports that as its generic save error.
        val bytes = withContext(Dispatchers.IO) {
            renderAdjustedPhotoJpeg(context, selected, cropScale, rotationDegrees)
        } ?: throw IllegalStateException("No se pudo leer la foto elegida.")
        jpegImagePart("profile_image", bytes, "profile.jpg")
    } else {
        null
    }
    // The removal field is sent as "1" only when requested and passed as null otherwise.
    return ApiClient.apiService.updateProfile(
        name = textPart(name),
        removeProfileImage = if (removePhoto) textPart("1") else null,
        profileImage = imagePart,
    )
}
