/*
 * Wraps a fixed Offset as a function from Density to IntOffset, ignoring density and rounding each
 * coordinate to the nearest whole pixel.
 */
package com.quatetra.app.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class CurrentOffsetLambda(
    private val currentOffset: Offset,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        // Rounding uses roundToInt, so for example 12.5f becomes 13.
        return IntOffset(currentOffset.x.roundToInt(), currentOffset.y.roundToInt())
    }
}
