package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Row content for the track list; the track is looked up by its index. */
internal fun TrackItemContent(
    tracks: List<ScoreMixTrackPlaybackState>,
    onTrackVolumeChange: (Int, Float) -> Unit,
    onToggleMute: (Int) -> Unit,
    onToggleSolo: (Int) -> Unit,
    palette: MixerPalette
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val track = tracks[index]
    val trackVolumeChange = remember(onTrackVolumeChange, track) {
        { volume: Float -> onTrackVolumeChange(track.track.id, volume) }
    }
    val toggleMute = remember(onToggleMute, track) {
        { onToggleMute(track.track.id) }
    }
    val toggleSolo = remember(onToggleSolo, track) {
        { onToggleSolo(track.track.id) }
    }
    PremiumMixTrackRow(
        state = track,
        onVolumeChange = trackVolumeChange,
        onToggleMute = toggleMute,
        onToggleSolo = toggleSolo,
        palette = palette
    )
}
