/*
 * Each call adds 0.18 to scale, capped at 4, so 3.9 becomes 4 rather than 4.08.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class ZoomInAction(
    private val scale: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        scale.value = (scale.value + 0.18f).coerceAtMost(4f)
    }
}
