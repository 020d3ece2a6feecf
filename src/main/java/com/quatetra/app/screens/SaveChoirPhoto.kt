/*
 * Saves a picked choir photo and reports the outcome through Compose state shared with the screen.
 * saveChoirPhoto raises the saving flag and clears the earlier error and status text. It then
 * calls submitChoirPhotoUpdate, which renders the adjusted JPEG on the IO dispatcher and posts it.
 * A rejection or failure leaves the pick and editor values untouched, so the user can retry. A
 * success refreshes the workspace, resets the pick, crop and rotation, and closes the editor. The
 * finally block clears the saving flag on every path.
 */
package com.quatetra.app.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.quatetra.app.media.jpegImagePart
import com.quatetra.app.media.renderAdjustedPhotoJpeg
import com.quatetra.app.media.textPart
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.ApiMessageResponse
import com.quatetra.app.state.extractBackendMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal suspend fun saveChoirPhoto(
    context: Context,
    choirId: Int,
    activeChoirPhotoUri: String,
    onRefreshWorkspace: () -> Unit,
    isSavingChoirPhoto: MutableState<Boolean>,
    choirSaveError: MutableState<String?>,
    choirSaveStatus: MutableState<String?>,
    selectedChoirPhotoUri: MutableState<String>,
    choirPhotoCropScale: MutableState<Float>,
    choirPhotoRotationDegrees: MutableState<Float>,
    showChoirPhotoEditor: MutableState<Boolean>,
) {
    try {
        isSavingChoirPhoto.value = true
        choirSaveError.value = null
        choirSaveStatus.value = null
        // The pick, scale and rotation are read once here, so edits made while the request runs do
        // not change what is sent.
        val response = submitChoirPhotoUpdate(
            context,
            choirId,
            selectedChoirPhotoUri.value,
            activeChoirPhotoUri,
            choirPhotoCropScale.value,
            choirPhotoRotationDegrees.value,
        )
        // The backend can report a failure through either the success flag or the status text.
        val normalizedStatus = response.status?.trim().orEmpty().lowercase()
        // The status is trimmed and lowercased before matching, so " Failed " counts as a failure,
        // while a null status becomes empty and does not.
        val isFailureStatus = normalizedStatus in setOf("error", "failed", "failure")
        if (response.success == false || isFailureStatus) {
            // A blank message falls back to the generic text below instead of showing an empty
            // error.
            val message = response.message?.takeIf { it.isNotBlank() }
            Log.w(
                "PerfilScreen",
                "choir_photo_save_rejected status=${response.status.orEmpty()} message=${message.orEmpty()} selectedChoirPhotoUri=${selectedChoirPhotoUri.value}",
            )
            choirSaveError.value = message ?: "No se pudo guardar la foto del coro."
            return
        }
        onRefreshWorkspace()
        selectedChoirPhotoUri.value = ""
        // A scale of 1 and a rotation of 0 are no zoom and no turn, so the next pick starts
        // unadjusted.
        choirPhotoCropScale.value = 1f
        choirPhotoRotationDegrees.value = 0f
        showChoirPhotoEditor.value = false
        choirSaveStatus.value = response.message ?: "Foto del coro actualizada correctamente."
    } catch (error: HttpException) {
        // Reading the error body can itself throw; that yields an empty body instead of replacing
        // the HTTP error.
        val errorBody = runCatching { error.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
        val backendMessage = extractBackendMessage(errorBody)
        Log.e(
            "PerfilScreen",
            "choir_photo_save_failed code=${error.code()} body=$errorBody",
            error,
        )
        // Codes 401 and 403 always get fixed text. For 500 and other codes, a parsed backend
        // message wins; for example, a 422 with no parseable message gets the generic retry text.
        val message = when (error.code()) {
            401 -> "Tu sesión expiró. Volvé a iniciar sesión para guardar los cambios."
            403 -> "Solo el Director puede editar la foto del coro."
            500 -> backendMessage ?: "El servidor no pudo guardar la foto del coro. Probalo de nuevo en unos minutos."
            else -> backendMessage ?: "No se pudo guardar la foto del coro. Probalo de nuevo."
        }
        choirSaveError.value = message
    } catch (error: Exception) {
        Log.e("PerfilScreen", "choir_photo_save_failed message=${error.message.orEmpty()}", error)
        choirSaveError.value = "No se pudo guardar la foto del coro. Probalo de nuevo."
    } finally {
        isSavingChoirPhoto.value = false
    }
}

/**
 * Sends the choir's photo through updateChoir: the picked image as the editor shows it (cropped to
 * a square, zoomed and turned), as a JPEG part. A pick that is blank or still the choir's current
 * photo sends no image.
 */
internal suspend fun submitChoirPhotoUpdate(
    context: Context,
    choirId: Int,
    selectedChoirPhotoUri: String,
    activeChoirPhotoUri: String,
    cropScale: Float,
    rotationDegrees: Float,
): ApiMessageResponse {
    val selected = selectedChoirPhotoUri.trim()
    // Both sides are trimmed, so whitespace differences alone do not re-upload the current photo.
    val choirImage = if (selected.isNotEmpty() && selected != activeChoirPhotoUri.trim()) {
        val bytes = withContext(Dispatchers.IO) {
            renderAdjustedPhotoJpeg(context, selected, cropScale, rotationDegrees)
        } ?: throw IllegalStateException("choir photo unreadable: $selected")
        jpegImagePart("choir_image", bytes)
    } else {
        null
    }
    // With no image part, the update still goes out carrying only the choir id.
    return ApiClient.apiService.updateChoir(
        choirId = textPart(choirId.toString()),
        choirImage = choirImage,
    )
}
