package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R

/** Label of the mini-mix dock's expand toggle button: "hide" while
 *  expanded, the mixer label otherwise. */
internal class MiniMixExpandLabel(
    private val isExpanded: Boolean
) {
    /**
     * The RowScope receiver lets this fill a Row-based slot, such as a button's content.
     */
    @Composable
    public operator fun RowScope.invoke() {
        // Only the string for the current state is resolved.
        val text: String =
            if (isExpanded) (stringResource(R.string.common_hide)) else stringResource(
                R.string.score_viewer_mixer_label
            )
        Text(text = text)
    }
}
