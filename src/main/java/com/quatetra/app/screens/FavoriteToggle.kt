package com.quatetra.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quatetra.app.R
import kotlinx.coroutines.CancellationException

internal suspend fun runFavoriteToggle(
    previousFavorite: Boolean,
    isFavoriteUpdating: MutableState<Boolean>,
    isFavorite: MutableState<Boolean>,
    context: Context,
    favoriteAssignmentId: MutableState<Int>,
    playbackError: MutableState<String?>,
) {
    // Flip the favorite right away, then settle on the returned value or roll back on failure.
    isFavoriteUpdating.value = true
    isFavorite.value = !previousFavorite
    runCatching {
        toggleViewerFavorite(
            context = context,
            assignmentId = favoriteAssignmentId.value,
            desiredFavorite = !previousFavorite,
        )
    }.onSuccess { nextFavorite ->
        isFavorite.value = nextFavorite
    }.onFailure { error ->
        // Leaving the screen cancels the request; that is no failure to show.
        if (error is CancellationException) throw error
        isFavorite.value = previousFavorite
        // Prefers the failure's own message and falls back to the localized text when it has none.
        playbackError.value = error.message ?: viewerText(context, R.string.score_viewer_favorite_error)
    }
    // Reached after success and failure alike because runCatching absorbs the error, so the
    // updating flag is cleared.
    isFavoriteUpdating.value = false
}
