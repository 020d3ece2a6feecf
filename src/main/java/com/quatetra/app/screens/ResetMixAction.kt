/*
 * Returns the mix to a stopped state at the start: the controller is paused and sought to 0, and
 * every timeline value and flag is reset so no stale drag position survives.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class ResetMixAction(
    private val mixController: MultiTrackMixController,
    private val mixIsPlaying: MutableState<Boolean>,
    private val mixTimelinePositionMs: MutableState<Float>,
    private val mixPendingSeekMs: MutableState<Float>,
    private val mixIsSeeking: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        mixController.pauseAll()
        mixController.seekTo(0)
        mixIsPlaying.value = false
        mixTimelinePositionMs.value = 0f
        mixPendingSeekMs.value = 0f
        mixIsSeeking.value = false
    }
}
