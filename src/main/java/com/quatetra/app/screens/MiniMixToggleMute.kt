package com.quatetra.app.screens

/** Toggle mute handler. */
internal class MiniMixToggleMute(
    private val onToggleMute: (Int) -> Unit,
    private val trackState: ScoreMixTrackPlaybackState
) : () -> Unit {

    /** Toggle mute for this track. */
    public override operator fun invoke() {
        // Uses the id of the state captured at construction, not a later state.
        onToggleMute(trackState.track.id)
    }
}
