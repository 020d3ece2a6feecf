/*
 * Paints a page's annotation strokes and the stroke still being drawn onto a canvas. Each point is
 * mapped from stored form to canvas coordinates with denormalizePoint. A stroke's own tool then
 * picks the look. Because currentStroke is read during drawing, a redraw shows the drag as it
 * grows.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Implemented as a function type so an instance can be passed straight to a draw callback.
 */
internal class PdfStrokeDrawer(
    private val annotations: PageAnnotations,
    private val tool: PdfTool,
    private val currentStroke: MutableState<List<AnnotationPoint>>
) : (DrawScope) -> Unit {

    override fun invoke(canvas: DrawScope) {
        // Shared by saved strokes and the live stroke. Both are drawn with the same rules.
        val drawStroke: (AnnotationStroke) -> Unit = { stroke ->
            val points = stroke.points.map { denormalizePoint(it, canvas.size) }
            if (points.size >= 2) {
                when (stroke.tool) {
                    // An underline is a single straight segment from the first point to the last.
                    // For points (0,0), (5,9), (20,0), only (0,0)–(20,0) is drawn, and the middle
                    // points are ignored.
                    PdfTool.UNDERLINE -> {
                        canvas.drawLine(
                            color = Color(0xFFE7A822),
                            start = points.first(),
                            end = points.last(),
                            strokeWidth = 7f,
                            cap = StrokeCap.Round
                        )
                    }
                    // A highlight follows every point as a wide, translucent path, so the page
                    // stays visible underneath.
                    PdfTool.HIGHLIGHT -> {
                        val path = Path().apply {
                            moveTo(points.first().x, points.first().y)
                            points.drop(1).forEach { lineTo(it.x, it.y) }
                        }
                        canvas.drawPath(
                            path = path,
                            color = Color(0x80F4D03F),
                            style = Stroke(width = 22f, cap = StrokeCap.Round)
                        )
                    }
                    else -> {
                        // DRAW, and any other tool, follows every point as a thin opaque path.
                        val path = Path().apply {
                            moveTo(points.first().x, points.first().y)
                            points.drop(1).forEach { lineTo(it.x, it.y) }
                        }
                        canvas.drawPath(
                            path = path,
                            color = Color(0xFF375DFF),
                            style = Stroke(width = 5f, cap = StrokeCap.Round)
                        )
                    }
                }
            }
        }

        // Saved strokes are drawn first. The live stroke therefore lands on top of them.
        annotations
            .strokes
            .forEach(drawStroke)

        // The live stroke takes the currently selected tool, since its points carry no tool of
        // their own.
        if (currentStroke.value.isNotEmpty()) {
            drawStroke(
                AnnotationStroke(
                    tool = tool,
                    points = currentStroke.value
                )
            )
        }
    }
}
