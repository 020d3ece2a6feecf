/*
 * Returns the view to base zoom with scale 1 and zero translation, the same rest state
 * ZoomOutAction reaches near scale 1.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ResetZoomAction(
    private val scale: MutableState<Float>,
    private val translation: MutableState<Offset>
) : () -> Unit {
    override fun invoke() {
        scale.value = 1f
        translation.value = Offset.Zero
    }
}
