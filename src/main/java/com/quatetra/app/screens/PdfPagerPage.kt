/*
 * Renders one page of a PDF pager with its annotations and connects gestures and edit callbacks to
 * shared Compose state. The viewer-wide scale and translation are applied to every page through a
 * graphics layer, while pinch and pan input reaches the transform state only in VIEW mode. A
 * finished stroke is appended to that page's annotations and marks the document unsaved. A note
 * tap records the page, the point and empty text as a pending note, and delete requests go into
 * the pending-delete holder.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer

internal class PdfPagerPage(
    private val pagesState: MutableState<List<PdfPageUi>>,
    private val transformState: TransformableState,
    private val pendingAnnotationDeleteState: MutableState<PendingAnnotationDelete?>,
    private val toolState: MutableState<PdfTool>,
    private val scaleState: MutableState<Float>,
    private val translationState: MutableState<Offset>,
    private val annotationsState: MutableState<Map<Int, PageAnnotations>>,
    private val hasUnsavedChangesState: MutableState<Boolean>,
    private val pendingNotePageState: MutableState<Int?>,
    private val pendingNotePointState: MutableState<AnnotationPoint?>,
    private val pendingNoteTextState: MutableState<String>
) {
    /**
     * The val delegates only read, while the var delegates write back into the caller's
     * MutableState holders, so the owning screen sees every change.
     */
    private val pages by pagesState
    private val tool by toolState
    private val scale by scaleState
    private val translation by translationState
    private var annotations by annotationsState
    private var hasUnsavedChanges by hasUnsavedChangesState
    private var pendingNotePage by pendingNotePageState
    private var pendingNotePoint by pendingNotePointState
    private var pendingNoteText by pendingNoteTextState

    @Composable
    fun PagerScope.PageContent(page: Int) {
        // page is a pager index and must lie within pages, while annotations are keyed by the
        // page's own pageNumber; a page with no entry gets an empty PageAnnotations.
        val ui = pages[page]
        val pageAnnotations = annotations[ui.pageNumber] ?: PageAnnotations()
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds(),
            contentAlignment = Alignment.TopCenter
        ) {
            val pagerGestures = Modifier
                .fillMaxSize()
                .clipToBounds()
                .transformable(transformState, enabled = tool == PdfTool.VIEW)
            val pagerTransform = Modifier.graphicsLayer(
                scaleX = scale,
                scaleY = scale,
                translationX = translation.x,
                translationY = translation.y
            )
            // Remembered per delete-state holder so the page does not get a new callback on every recomposition
            val requestAnnotationDelete: (PendingAnnotationDelete?) -> Unit = remember(pendingAnnotationDeleteState) {
                { request -> pendingAnnotationDeleteState.value = request }
            }

            PdfAnnotatedPage(
                pageGestures = pagerGestures,
                pageTransform = pagerTransform,
                page = ui,
                activeTool = tool,
                annotations = pageAnnotations,
                onRequestAnnotationDelete = requestAnnotationDelete,
                onStrokeComplete = { stroke ->
                    val nextAnnotations = annotations.toMutableMap()
                    val currentPageAnnotations = nextAnnotations[ui.pageNumber] ?: PageAnnotations()
                    nextAnnotations[ui.pageNumber] = currentPageAnnotations.copy(
                        strokes = currentPageAnnotations.strokes + stroke
                    )
                    annotations = nextAnnotations
                    hasUnsavedChanges = true
                },
                onNoteTap = { point ->
                    pendingNotePage = ui.pageNumber
                    pendingNotePoint = point
                    pendingNoteText = ""
                }
            )
        }
    }
}
