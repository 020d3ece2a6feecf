/*
 * Turns a per-track content-type selector into a lookup by index over tracks, and an index outside
 * the list throws.
 */
package com.quatetra.app.screens

internal class TrackItemContentType(
    private val contentType: (ScoreMixTrackPlaybackState) -> Any?,
    private val tracks: List<ScoreMixTrackPlaybackState>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(tracks[index])
}
