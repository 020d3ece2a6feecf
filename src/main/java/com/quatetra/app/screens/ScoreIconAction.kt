/*
 * Draws a small square icon button for score actions: a 34dp rounded surface holding a centered
 * 16dp icon. Colors follow a priority of selected, then enabled, then disabled, so a selected
 * button keeps its primary tint even when enabled is false. Clicks reach onClick only while
 * enabled is true.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun ScoreIconAction(
    icon: ImageVector,
    contentDescription: String,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The clickable modifier is on the Surface itself, so the whole 34dp area takes taps, not only
    // the icon.
    Surface(
        modifier = Modifier
            .size(34.dp)
            .clickable(
                enabled = enabled,
                onClick = onClick,
            ),
        shape = RoundedCornerShape(8.dp),
        color = when {
            // Selected is checked before enabled: for example, selected=true with enabled=false
            // still gives primary at 12% alpha, not the faded 28% surface.
            selected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
            enabled -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f)
            else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.28f)
        },
        border = BorderStroke(
            width = 1.dp,
            color = if (selected) {
                // The border depends only on selected, so enabled and disabled unselected buttons
                // share the same faint outline.
                MaterialTheme.colorScheme.primary.copy(alpha = 0.28f)
            } else {
                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.24f)
            },
        ),
    ) {
        Box(
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(16.dp),
                tint = when {
                    selected -> MaterialTheme.colorScheme.primary
                    enabled -> MaterialTheme.colorScheme.onSurfaceVariant
                    else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.56f)
                },
            )
        }
    }
}
