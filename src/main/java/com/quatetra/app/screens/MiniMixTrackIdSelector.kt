package com.quatetra.app.screens

/** Selects the track id of a mix track state, used as the list item key. */
internal object MiniMixTrackIdSelector : (ScoreMixTrackPlaybackState) -> Any {
    public override operator fun invoke(state: ScoreMixTrackPlaybackState): Any {
        // Track ids must be unique in the list, because lazy list keys cannot repeat.
        return state.track.id
    }
}
