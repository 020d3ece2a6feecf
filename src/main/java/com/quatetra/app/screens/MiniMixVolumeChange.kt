package com.quatetra.app.screens

/** Volume change handler. */
internal class MiniMixVolumeChange(
    private val onVolumeChange: (Int, Float) -> Unit,
    private val trackState: ScoreMixTrackPlaybackState
) : (Float) -> Unit {
    /** Change the volume of this track. */
    public override operator fun invoke(volume: Float) {
        // No clamping or rounding happens here; the value is forwarded as received.
        onVolumeChange(trackState.track.id, volume)
    }
}
