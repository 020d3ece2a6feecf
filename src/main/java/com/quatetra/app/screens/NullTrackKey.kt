package com.quatetra.app.screens

/**
 * Always returns null, so every track maps to the same value.
 */
internal object NullTrackKey : (ScoreMixTrackPlaybackState) -> Any? {
    override fun invoke(track: ScoreMixTrackPlaybackState): Any? = null
}
