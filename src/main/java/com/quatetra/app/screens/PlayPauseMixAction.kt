/*
 * Toggles mix playback, choosing pause or play from the current playing flag.
 */
package com.quatetra.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quatetra.app.R

internal class PlayPauseMixAction(
    private val mixController: MultiTrackMixController,
    private val context: Context,
    private val mixIsPlaying: MutableState<Boolean>,
    private val mixTimelinePositionMs: MutableState<Float>,
    private val mixPlaybackError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (mixIsPlaying.value) {
            mixController.pauseAll()
            mixIsPlaying.value = false
            // The position is read from the controller after pausing, so the timeline shows where
            // playback stopped.
            mixTimelinePositionMs.value = mixController.currentPositionMs().toFloat()
        } else {
            // playAll returns an error text or null; the unavailable-tracks string is passed as
            // its argument, and the result is kept as the shown error.
            mixPlaybackError.value = mixController.playAll(context.viewerText(R.string.score_viewer_tracks_unavailable))
            // Playing is set only when no error came back, so a failed start leaves the flag
            // false.
            mixIsPlaying.value = mixPlaybackError.value == null
        }
    }
}
