/*
 * Zooms out by 0.18 per call with a floor of 1, and clears panning once scale is back near base.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ZoomOutAction(
    private val scale: MutableState<Float>,
    private val translation: MutableState<Offset>
) : () -> Unit {
    override fun invoke() {
        scale.value = (scale.value - 0.18f).coerceAtLeast(1f)
        // Back at (about) base zoom: drop any panning offset
        if (scale.value <= 1.01f) {
            translation.value = Offset.Zero
        }
    }
}
