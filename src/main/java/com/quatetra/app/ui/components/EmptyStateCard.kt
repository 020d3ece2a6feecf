/*
 * Shows a full-width card for an empty result. It centres a tinted circle holding the icon, then
 * the title, then at most one body text chosen from three optional parameters.
 */
package com.quatetra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Callers name the body text subtitle, message or body; the first non-blank of the three is shown
 * under the title, and none at all shows the title alone.
 */
@Composable
fun EmptyStateCard(
    title: String,
    subtitle: String? = null,
    message: String? = null,
    icon: ImageVector,
    body: String? = null,
) {
    // Example: subtitle blank, message null and body "No events yet" picks body. When subtitle and
    // message are both set, subtitle wins and message is never shown.
    val text = listOf(subtitle, message, body).firstOrNull { !it.isNullOrBlank() }
    // surfaceContainerLow with 1.dp tonal elevation sets the card off from the screen. Both come
    // from whichever scheme QuatetraTheme applied.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        tonalElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The 48.dp circle is primary at 12% alpha behind a 24.dp icon in full primary, so
            // both follow the active theme.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null because the icon is decorative; the title carries the
                // meaning for screen readers.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(24.dp),
                )
            }
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
            )
            // When all three texts are null or blank, nothing is added. spacedBy then leaves no
            // trailing gap, since the title is the last child.
            if (text != null) {
                Text(
                    text = text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
