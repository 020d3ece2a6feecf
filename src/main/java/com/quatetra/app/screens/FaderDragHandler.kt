package com.quatetra.app.screens

import androidx.compose.ui.geometry.Offset

/** Drag to set value while the pointer moves along the fader. */
internal class FaderDragHandler(
    private val onValueChange: (Float) -> Unit,
    private val widthPx: Float,
    private val start: Float,
    private val span: Float,
    private val end: Float,
) : Function2<androidx.compose.ui.input.pointer.PointerInputChange, Offset, Unit> {
    /** Consumes the change and maps its x position linearly to a value. */
    override fun invoke(change: androidx.compose.ui.input.pointer.PointerInputChange, offset: Offset) {
        // Consuming first keeps parent scroll and other gesture handlers from also acting on this
        // drag.
        change.consume()
        // This uses the absolute pointer x rather than the drag delta, so the value jumps to the
        // finger.
        onValueChange(
            valueFromX(widthPx, start, span, end, change.position.x)
        )
    }
}
