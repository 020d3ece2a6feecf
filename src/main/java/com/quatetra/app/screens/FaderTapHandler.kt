package com.quatetra.app.screens

import androidx.compose.ui.geometry.Offset

/** Tap to set value: maps the tapped x position to a fader value. */
internal class FaderTapHandler(
    private val onValueChange: (Float) -> Unit,
    private val widthPx: Float,
    private val start: Float,
    private val span: Float,
    private val end: Float,
) : Function1<Offset, Unit> {
    /**
     * Only the tap's x is used. valueFromX maps it across widthPx onto the start to end range.
     */
    override fun invoke(offset: Offset) {
        onValueChange(
            valueFromX(widthPx, start, span, end, offset.x)
        )
    }
}
