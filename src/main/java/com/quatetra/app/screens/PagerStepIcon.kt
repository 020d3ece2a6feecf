/*
 * Shows a pager step icon whose tint marks whether the step is enabled. Enabled uses onSurface.
 * Disabled uses onSurfaceVariant at 60% opacity.
 */
package com.quatetra.app.screens

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
internal fun PagerStepIcon(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
) {
    Icon(
        imageVector = icon,
        contentDescription = contentDescription,
        tint = if (enabled) {
            MaterialTheme.colorScheme.onSurface
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
        },
    )
}
