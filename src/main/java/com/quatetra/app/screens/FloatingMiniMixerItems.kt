/*
 * Fills a lazy list with one collapsible mixer row per track, routing each row's volume, mute and
 * solo actions to the callbacks with that track's id.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier

private class FloatingMiniMixerItems(
    private val trackStates: List<ScoreMixTrackPlaybackState>,
    private val onVolumeChange: (Int, Float) -> Unit,
    private val onToggleMute: (Int) -> Unit,
    private val onToggleSolo: (Int) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(receiver: LazyListScope) {
        // Local copies let the item lambdas capture these values instead of this object.
        val list = trackStates
        val volChange = onVolumeChange
        val mute = onToggleMute
        val solo = onToggleSolo
        // Keys are track ids, so rows keep their state across reordering; the lazy list rejects
        // duplicate keys.
        receiver.items(
            count = list.size,
            key = { index -> list[index].track.id },
            contentType = { null },
        ) { index ->
            val trackState = list[index]
            FloatingMiniMixerTrackRow(
                modifier = Modifier.fillMaxWidth(),
                trackState = trackState,
                collapsible = true,
                onVolumeChange = { v -> volChange(trackState.track.id, v) },
                onToggleMute = { mute(trackState.track.id) },
                onToggleSolo = { solo(trackState.track.id) },
            )
        }
    }
}
