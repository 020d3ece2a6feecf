/*
 * Adds each drag position to the in-progress stroke after passing it, with the current page size,
 * to normalizePoint. dragAmount is ignored because absolute positions are recorded.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

internal data class PdfStrokeExtender(
    val currentStroke: MutableState<List<AnnotationPoint>>,
    val pageSize: MutableState<IntSize>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Consumed so that other pointer handlers skip this change.
        change.consume()
        // Assigns a new list so the state registers the change.
        currentStroke.value = currentStroke.value + normalizePoint(change.position, pageSize.value)
    }
}
