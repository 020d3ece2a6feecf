/*
 * Draws a horizontal fader onto a DrawScope in four layers: a full track, an active segment from
 * the left end to the thumb, and a coloured thumb with a white dot on it. Alpha values drop when
 * the fader is disabled.
 */
package com.quatetra.app.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class MiniMixerFaderPaint(
    private val value: Float,
    private val start: Float,
    private val end: Float,
    private val span: Float,
    private val inactiveColor: Color,
    private val enabled: Boolean,
    private val activeColor: Color,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // The value is mapped to 0..1. For example, start 0, end 10, span 10 and value 7.5 give
        // 0.75, which places the thumb three quarters of the way along the track.
        val normalized = ((value.coerceIn(start, end) - start) / span).coerceIn(0f, 1f)
        val centerY = drawScope.size.height / 2f
        // Both track ends are inset by 28% of the height, which is wider than the 24% thumb
        // radius, so the thumb and round caps stay inside the canvas.
        val startX = drawScope.size.height * .28f
        val endX = drawScope.size.width - startX
        val thumbX = startX + ((endX - startX) * normalized)
        // The stroke scales with height but is never thinner than 2 px.
        val strokeWidth = (drawScope.size.height * .14f).coerceAtLeast(2f)
        val thumbRadius = drawScope.size.height * .24f

        drawScope.drawLine(
            inactiveColor.copy(alpha = if (enabled) .74f else .32f),
            Offset(startX, centerY),
            Offset(endX, centerY),
            strokeWidth,
            StrokeCap.Round,
        )
        // This segment is drawn after the inactive track, so it covers the track's left part up to
        // the thumb.
        drawScope.drawLine(
            activeColor.copy(alpha = if (enabled) .95f else .38f),
            Offset(startX, centerY),
            Offset(thumbX, centerY),
            strokeWidth,
            StrokeCap.Round,
        )
        drawScope.drawCircle(
            activeColor.copy(alpha = if (enabled) 1f else .48f),
            thumbRadius,
            Offset(thumbX, centerY),
        )
        // This white dot has about half the thumb radius. It is drawn last so it sits on top of
        // the coloured thumb.
        drawScope.drawCircle(
            Color.White.copy(alpha = if (enabled) .72f else .28f),
            thumbRadius * .52f,
            Offset(thumbX, centerY),
        )
    }
}
