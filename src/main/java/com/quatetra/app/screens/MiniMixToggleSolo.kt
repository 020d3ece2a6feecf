package com.quatetra.app.screens

/** Toggle solo handler. */
internal class MiniMixToggleSolo(
    private val onToggleSolo: (Int) -> Unit,
    private val trackState: ScoreMixTrackPlaybackState
) : () -> Unit {

    /** Toggle solo for this track. */
    public override operator fun invoke() {
        // Only the id is sent; the callee decides the new solo state.
        onToggleSolo(trackState.track.id)
    }
}
