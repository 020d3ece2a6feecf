/*
 * Supplies a fixed panel position as a function from Density to IntOffset, rounding x and y to
 * integers and ignoring density.
 */
package com.quatetra.app.screens

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class PanelOffsetLambda(
    private val panelX: Float,
    private val panelY: Float,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return IntOffset(panelX.roundToInt(), panelY.roundToInt())
    }
}
