/*
 * Flips the mute flag of one track in the shared mix state, then sends the updated list and the
 * current master volume to the mix controller.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class MuteTrackToggle(
    private val mixController: MultiTrackMixController,
    private val mixTrackStatesState: MutableState<List<ScoreMixTrackPlaybackState>>,
    private val mixMasterVolumeState: MutableState<Float>
) : (Int) -> Unit {
    private var mixTrackStates by mixTrackStatesState
    private val mixMasterVolume by mixMasterVolumeState

    override fun invoke(trackId: Int) {
        // An unknown id leaves every track unchanged, but the list is still stored and resent.
        val updatedStates = mixTrackStates.map { state ->
            if (state.track.id == trackId) state.copy(isMuted = !state.isMuted) else state
        }
        mixTrackStates = updatedStates
        mixController.updateMix(updatedStates, mixMasterVolume)
    }
}
