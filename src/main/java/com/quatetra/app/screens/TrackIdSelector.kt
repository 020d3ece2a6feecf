/*
 * Singleton selector that returns a playback state's track id, typed as Any.
 */
package com.quatetra.app.screens

internal object TrackIdSelector : (ScoreMixTrackPlaybackState) -> Any {
    override fun invoke(track: ScoreMixTrackPlaybackState): Any = track.track.id
}
