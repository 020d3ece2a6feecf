/*
 * Renders one mini-mixer row by index. It reads the track state from the shared items list and
 * passes it to MixTrackRow together with per-track handlers that bind that track's id to the
 * list-level callbacks.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Content of one row of the mini mixer list. */
internal class MiniMixItemContent(
    private val items: List<ScoreMixTrackPlaybackState>,
    private val onVolumeChange: (Int, Float) -> Unit,
    private val onToggleMute: (Int) -> Unit,
    private val onToggleSolo: (Int) -> Unit
) {
    /** Render a mix item content. */
    @Composable
    public operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within items, or the list lookup throws.
        val state: ScoreMixTrackPlaybackState = items[index]
        // Each handler is remembered, keyed on its callback and state, so it is rebuilt only when
        // either one changes.
        MixTrackRow(
            trackState = state,
            onVolumeChange = remember(onVolumeChange, state) { MiniMixVolumeChange(onVolumeChange, state) },
            onToggleMute = remember(onToggleMute, state) { MiniMixToggleMute(onToggleMute, state) },
            onToggleSolo = remember(onToggleSolo, state) { MiniMixToggleSolo(onToggleSolo, state) }
        )
    }
}
