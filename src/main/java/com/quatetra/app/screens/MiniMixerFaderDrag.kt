/*
 * Turns horizontal pointer positions on a fader into values between start and end. It reports a
 * value on touch-down and on each move, and signals completion on release or cancel.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectMiniMixerFaderDrag(
    enabled: Boolean,
    widthPx: Float,
    onValueChange: (Float) -> Unit,
    start: Float,
    span: Float,
    end: Float,
    onValueChangeFinished: () -> Unit,
) {
    // A zero width would divide by zero. A disabled fader installs no detector, so the call
    // returns at once.
    if (!enabled || widthPx <= 0f) {
        return
    }
    detectDragGestures(
        onDragStart = { offset ->
            onValueChange((start + span * (offset.x / widthPx).coerceIn(0f, 1f)).coerceIn(start, end))
        },
        onDragEnd = { onValueChangeFinished() },
        onDragCancel = { onValueChangeFinished() },
    ) { change, _ ->
        change.consume()
        // Example: with start 0, span 1 and width 200, x = 250 gives a ratio of 1.25, which is
        // clamped to 1, so the value is 1. The outer clamp also keeps the result in start..end
        // when span differs from end - start.
        onValueChange((start + span * (change.position.x / widthPx).coerceIn(0f, 1f)).coerceIn(start, end))
    }
}
