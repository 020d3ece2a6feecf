/*
 * Shows the mute button's label for one track, read from its playback state at composition.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R

internal class MixTrackMuteLabel(
    private val state: ScoreMixTrackPlaybackState,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (state.isMuted) {
                stringResource(R.string.score_viewer_track_unmute)
            } else {
                stringResource(R.string.score_viewer_track_mute)
            },
        )
    }
}
