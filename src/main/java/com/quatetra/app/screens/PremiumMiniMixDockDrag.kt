/*
 * Moves a docked element by adding each drag delta to a shared MutableState offset. Every position
 * is passed through clampMiniMixerOffset with the area size, element size and margin, so the
 * stored state only ever holds clamped offsets. currentOffset is used until the state holds a
 * value.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

@Suppress("EmptyFunctionBlock")
internal suspend fun PointerInputScope.detectPremiumMiniMixDrag(
    currentOffset: Offset,
    widthPx: Float,
    heightPx: Float,
    fabSizePx: Float,
    marginPx: Float,
    dockOffset: MutableState<Offset?>,
) {
    // Each move clamps the starting point before adding dragAmount, then clamps the sum again.
    // This keeps the dock in bounds even if the stored value predates a size change.
    detectDragGestures(
        onDragEnd = {},
        onDrag = { change, dragAmount ->
            change.consume()
            val base = clampMiniMixerOffset(
                dockOffset.value ?: currentOffset,
                widthPx,
                heightPx,
                fabSizePx,
                marginPx,
            )
            dockOffset.value = clampMiniMixerOffset(
                Offset(base.x + dragAmount.x, base.y + dragAmount.y),
                widthPx,
                heightPx,
                fabSizePx,
                marginPx,
            )
        },
    )
}
