/*
 * Turns a per-track key selector into a lookup by index, so every index must lie within tracks.
 */
package com.quatetra.app.screens

internal class TrackItemKey(
    private val key: (ScoreMixTrackPlaybackState) -> Any,
    private val tracks: List<ScoreMixTrackPlaybackState>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(tracks[index])
}
