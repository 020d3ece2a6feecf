/*
 * Draws a pill-shaped label whose text and background both derive from one colour.
 */
package com.quatetra.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A one-line pill: the text in color on a faint wash of the same color.
 */
@Composable
fun ToneBadge(
    text: String,
    color: Color,
) {
    // contentColor reaches the Text through the Surface, since the Text sets no colour of its own.
    // The background is the same colour at 14% opacity, so a primary chip reads as primary text on
    // a pale primary wash.
    Surface(
        shape = CircleShape,
        color = color.copy(alpha = 0.14f),
        contentColor = color,
    ) {
        // Long text is cut to one line with an ellipsis. The padding sits inside the Surface, so
        // the pill is the text plus 10.dp on each side and 4.dp above and below.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
