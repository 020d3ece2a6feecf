/*
 * Lazy-list item that shows the master volume strip with a label taken from a string resource.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R

@Composable
internal fun LazyItemScope.MasterStripItem(
    masterVolume: Float,
    onMasterVolumeChange: (Float) -> Unit,
    palette: MixerPalette
) {
    // The caller owns the volume value, and each change goes straight back through the callback
    // unaltered.
    MixerMasterStrip(
        label = stringResource(R.string.score_viewer_mix_master_label),
        value = masterVolume,
        onValueChange = onMasterVolumeChange,
        palette = palette
    )
}
