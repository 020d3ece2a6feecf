/*
 * A stateless function object over ScoreMixTrackPlaybackState, usable wherever a track-to-key
 * lambda is expected.
 */
package com.quatetra.app.screens

/**
 * Always returns null, so every track maps to the same value.
 */
internal object NullTrackContentType : (ScoreMixTrackPlaybackState) -> Any? {
    override fun invoke(track: ScoreMixTrackPlaybackState): Any? = null
}
