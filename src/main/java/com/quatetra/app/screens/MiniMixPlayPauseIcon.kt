/*
 * Draws the mini-mix dock's play or pause glyph in the theme's onSurface color. Both the glyph and
 * its spoken description come from the single isPlaying flag fixed at construction.
 */
package com.quatetra.app.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R

/** Play/pause icon of the mini-mix dock. The glyph and its content
 *  description both follow `isPlaying`. */
internal class MiniMixPlayPauseIcon(
    private val isPlaying: Boolean
) {
    @Composable
    public operator fun invoke() {
        val icon: ImageVector = if (isPlaying) (Icons.Filled.Pause) else Icons.Filled.PlayArrow
        // This uses the same branch as the glyph, so isPlaying true yields the pause string
        // alongside the Pause icon, and false yields the play string with PlayArrow.
        val description: String =
            if (isPlaying) (stringResource(R.string.score_viewer_mix_pause)) else stringResource(
                R.string.score_viewer_mix_play
            )
        Icon(
            imageVector = icon,
            contentDescription = description,
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
