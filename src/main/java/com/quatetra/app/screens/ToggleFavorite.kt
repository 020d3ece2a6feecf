/*
 * Flips a favourite optimistically. The flag changes at once, then the server's answer replaces
 * it. On failure the previous value returns and an error message is stored.
 */
package com.quatetra.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quatetra.app.R

internal suspend fun toggleFavorite(
    context: Context,
    favoriteAssignmentId: MutableState<Int>,
    isFavorite: MutableState<Boolean>,
    isFavoriteUpdating: MutableState<Boolean>,
    feedbackMessage: MutableState<String?>,
    previousFavorite: Boolean,
) {
    // Stays true until the request finishes.
    isFavoriteUpdating.value = true
    isFavorite.value = !previousFavorite
    runCatching {
        toggleViewerFavorite(context, favoriteAssignmentId.value, !previousFavorite)
    }.onSuccess {
        // The returned value wins, even if it differs from the one requested.
        isFavorite.value = it
    }.onFailure { error ->
        isFavorite.value = previousFavorite
        // Uses a localized fallback when the error has no message.
        feedbackMessage.value = error.message ?: viewerText(context, R.string.score_viewer_favorite_error)
    }
    isFavoriteUpdating.value = false
}
