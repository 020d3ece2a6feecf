/*
 * Lazy-list item that renders the mixer transport controls, passing the playback flag, time
 * labels, seek position and all five callbacks through to MixerTransportSection unchanged.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.TransportSectionItem(
    isPlaying: Boolean,
    currentTimeLabel: String,
    totalTimeLabel: String,
    progressMax: Float,
    seekValue: Float,
    onSeekBackward: () -> Unit,
    onPlayPause: () -> Unit,
    onSeekForward: () -> Unit,
    onSeekChange: (Float) -> Unit,
    onSeekFinished: () -> Unit,
    palette: MixerPalette
) {
    // No clamping or formatting happens here, so seekValue, progressMax and the time labels reach
    // the section exactly as the caller supplies them.
    MixerTransportSection(
        isPlaying = isPlaying,
        currentTimeLabel = currentTimeLabel,
        totalTimeLabel = totalTimeLabel,
        progressMax = progressMax,
        seekValue = seekValue,
        onSeekBackward = onSeekBackward,
        onPlayPause = onPlayPause,
        onSeekForward = onSeekForward,
        onSeekChange = onSeekChange,
        onSeekFinished = onSeekFinished,
        palette = palette
    )
}
