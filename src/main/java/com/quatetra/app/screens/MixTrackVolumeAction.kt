/*
 * Changes one track's volume by building a new track state list and pushing it, with the current
 * master volume, to the mix controller.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class MixTrackVolumeAction(
    private val mixController: MultiTrackMixController,
    private val mixTrackStates: MutableState<List<ScoreMixTrackPlaybackState>>,
    private val mixMasterVolume: MutableState<Float>,
) : (Int, Float) -> Unit {
    override fun invoke(trackId: Int, value: Float) {
        // Tracks with other ids pass through unchanged, so an id that matches no track leaves
        // every volume as it was.
        val next = mixTrackStates.value.map { state ->
            if (state.track.id == trackId) state.copy(volume = value) else state
        }
        mixTrackStates.value = next
        mixController.updateMix(next, mixMasterVolume.value)
    }
}
