/*
 * Installs the gesture handling for one PDF page, chosen by the active tool. DRAW, UNDERLINE and
 * HIGHLIGHT drags are handled by the stroke starter, extender, commit and clear objects, which
 * share currentStroke and pageSize. NOTE taps and VIEW long presses pass the touch offset through
 * normalizePoint against the current page size before calling back. Any other tool installs no
 * detector.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal suspend fun PointerInputScope.pdfPointerInput(
    tool: PdfTool,
    pageSize: MutableState<IntSize>,
    currentStroke: MutableState<List<AnnotationPoint>>,
    onStrokeCommitted: (AnnotationStroke) -> Unit,
    onRequestNote: (AnnotationPoint) -> Unit,
    annotations: PageAnnotations,
    page: PdfPageUi,
    onRequestDeleteAnnotation: (PendingAnnotationDelete) -> Unit
) {
    // Until the page has been measured, a width or height of zero makes this return without
    // installing any detector, so no offset is ever converted against an empty size.
    if (pageSize.value.width == 0 || pageSize.value.height == 0) return
    when (tool) {
        // Each drag makes one stroke. Start resets it to a single point, every move appends one,
        // end commits it (a single point is not a stroke) and clears it, and cancel drops it.
        PdfTool.DRAW, PdfTool.UNDERLINE, PdfTool.HIGHLIGHT -> detectDragGestures(
            onDragStart = PdfStrokeStarter(currentStroke, pageSize),
            onDragEnd = PdfStrokeCommit(currentStroke, tool, onStrokeCommitted),
            onDragCancel = PdfStrokeClear(currentStroke),
            onDrag = PdfStrokeExtender(currentStroke, pageSize)
        )
        // Every tap requests a note at the tapped point. No stroke state is touched.
        PdfTool.NOTE -> detectTapGestures(
            onTap = { offset -> onRequestNote(normalizePoint(offset, pageSize.value)) }
        )
        // In VIEW mode only a long press reacts. If resolveAnnotationDeleteTarget finds nothing at
        // the point, it returns null and no delete is requested.
        PdfTool.VIEW -> detectTapGestures(
            onLongPress = { offset ->
                resolveAnnotationDeleteTarget(
                    pageAnnotations = annotations,
                    pageNumber = page.pageNumber,
                    point = normalizePoint(offset, pageSize.value),
                    canvasSize = pageSize.value
                )?.let(onRequestDeleteAnnotation)
            }
        )
        else -> Unit
    }
}
