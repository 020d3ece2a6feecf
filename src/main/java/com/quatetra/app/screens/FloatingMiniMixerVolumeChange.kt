/*
 * Forwards a new volume to the callback together with the id of the bound track.
 */
package com.quatetra.app.screens

private class FloatingMiniMixerVolumeChange(
    private val onVolumeChange: (Int, Float) -> Unit,
    private val trackState: ScoreMixTrackPlaybackState,
) : Function1<Float, Unit> {
    override fun invoke(volume: Float) {
        onVolumeChange(trackState.track.id, volume)
    }
}
