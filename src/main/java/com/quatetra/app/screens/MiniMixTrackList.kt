package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyListScope

/** Fills the mini mixer's lazy column with one row per track, keyed by
 *  track id. */
internal class MiniMixTrackList(
    private val trackStates: List<ScoreMixTrackPlaybackState>,
    private val onVolumeChange: (Int, Float) -> Unit,
    private val onToggleMute: (Int) -> Unit,
    private val onToggleSolo: (Int) -> Unit
) {
    /** Render a mini-mixer track list. */
    public operator fun LazyListScope.invoke() {
        // One content object serves every row and reads trackStates by index.
        val content = MiniMixItemContent(trackStates, onVolumeChange, onToggleMute, onToggleSolo)

        // The count comes from trackStates.size, and key, contentType and content all index that
        // same list, so every index given is valid.
        this@invoke.items(
            count = trackStates.size,
            key = MiniMixItemKey(MiniMixTrackIdSelector, trackStates),
            contentType = MiniMixItemContentType(MiniMixNullContentType, trackStates),
            itemContent = { index -> with(content) { invoke(index) } }
        )
    }
}
