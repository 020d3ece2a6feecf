/*
 * Re-clamps the stored dock offset, or fallbackOffset when none is stored, to the given area,
 * element size and margin. The result is written back to the shared state.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal fun updatePremiumMiniMixDock(
    widthPx: Float,
    heightPx: Float,
    fallbackOffset: Offset,
    fabSizePx: Float,
    marginPx: Float,
    dockOffset: MutableState<Offset?>,
) {
    // Nothing happens until both dimensions are positive, so a null state stays null.
    if (widthPx > 0f && heightPx > 0f) {
        val current = dockOffset.value ?: fallbackOffset
        dockOffset.value = clampMiniMixerOffset(
            current,
            widthPx,
            heightPx,
            fabSizePx,
            marginPx,
        )
    }
}
