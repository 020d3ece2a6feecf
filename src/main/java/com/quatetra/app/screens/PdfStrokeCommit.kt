/*
 * Ends the in-progress stroke by handing its points and the current tool to the commit callback.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal data class PdfStrokeCommit(
    val currentStroke: MutableState<List<AnnotationPoint>>,
    val tool: PdfTool,
    val onStrokeCommitted: (AnnotationStroke) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A single point is not a stroke
        if (currentStroke.value.size >= 2) {
            onStrokeCommitted(AnnotationStroke(tool = tool, points = currentStroke.value))
        }
        // Cleared whether or not a stroke was sent, so the next drag starts empty.
        currentStroke.value = emptyList()
    }
}
