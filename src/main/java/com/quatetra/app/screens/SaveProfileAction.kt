package com.quatetra.app.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.quatetra.app.network.ApiClient
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

/**
 * Submits name and photo edits, then syncs local edit state with the server's profile.
 */
internal class SaveProfileAction(
    private val context: Context,
    private val safeName: String,
    private val profilePhotoUri: String,
    private val onSaveProfile: (String, String) -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val saveError: MutableState<String?>,
    private val saveStatus: MutableState<String?>,
    private val selectedPhotoUri: MutableState<String>,
    private val pendingRemovePhoto: MutableState<Boolean>,
    private val photoCropScale: MutableState<Float>,
    private val photoRotationDegrees: MutableState<Float>
) {
    suspend operator fun CoroutineScope.invoke() {
        try {
            isSaving.value = true
            saveError.value = null
            saveStatus.value = null
            val response = submitProfileUpdate(
                context,
                safeName,
                selectedPhotoUri.value,
                profilePhotoUri,
                pendingRemovePhoto.value,
                photoCropScale.value,
                photoRotationDegrees.value
            )
            // Trimmed and lowercased, so " Failed " counts as an error. A missing status becomes
            // empty and passes.
            val normalizedStatus = response.status?.trim()?.lowercase(Locale.ROOT).orEmpty()
            // Only an explicit false fails; a null success flag is accepted.
            val invalidResponse = response.success == false ||
                normalizedStatus in setOf("error", "failed", "failure")
            if (invalidResponse) {
                val backendMessage = response.message?.takeIf { it.isNotBlank() }
                Log.w(
                    "PerfilScreen",
                    "profile_image_save_rejected status=${response.status.orEmpty()} " +
                        "message=${backendMessage.orEmpty()} selectedPhotoUri=${selectedPhotoUri.value}"
                )
                saveError.value = backendMessage ?: "No se pudo guardar la foto."
                // Edit state is left intact so the user can retry.
                return@invoke
            }
            // Prefer the freshly fetched profile; fall back to the one in the update response.
            val refreshedProfile = try {
                ApiClient.apiService.getProfile().item()
            } catch (refreshError: Exception) {
                // A failed refresh must not fail a save that already succeeded.
                null
            } ?: response.item()
            // A blank or missing server name falls back to the submitted name.
            val resolvedName = refreshedProfile?.displayName()?.takeIf { it.isNotBlank() } ?: safeName
            val resolvedPhotoUri = refreshedProfile?.photoUri().orEmpty()
            onSaveProfile(
                resolvedName,
                resolvedPhotoUri
            )
            // The editor now shows the saved photo, or nothing if neither profile was available.
            selectedPhotoUri.value = resolvedPhotoUri
            pendingRemovePhoto.value = false
            photoCropScale.value = 1f
            photoRotationDegrees.value = 0f
            saveStatus.value = response.message ?: "Cambios guardados correctamente."
        } catch (error: HttpException) {
            // An unreadable body becomes empty, so the status-code mapping below still runs.
            val errorBody = runCatching { error.response()?.errorBody()?.string().orEmpty() }
                .getOrElse { "" }
            val backendMessage = extractBackendMessage(errorBody)
            Log.e(
                "PerfilScreen",
                "profile_image_save_failed code=${error.code()} body=$errorBody",
                error
            )
            // 401 and 403 keep fixed texts; other codes prefer the backend message.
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
            // Also runs after the early return on a rejected response.
            isSaving.value = false
        }
    }
}
