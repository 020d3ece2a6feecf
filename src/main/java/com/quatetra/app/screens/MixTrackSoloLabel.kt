/*
 * Shows the solo button's label for one track from its playback state; it offers unsolo while solo
 * is on and solo otherwise.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R

internal class MixTrackSoloLabel(
    private val state: ScoreMixTrackPlaybackState,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (state.isSolo) {
                stringResource(R.string.score_viewer_track_unsolo)
            } else {
                stringResource(R.string.score_viewer_track_solo)
            },
        )
    }
}
