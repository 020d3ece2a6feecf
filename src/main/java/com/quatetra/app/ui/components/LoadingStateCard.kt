/*
 * Shows a full-width card with a spinning progress indicator beside a title and optional body
 * text. It is styled like EmptyStateCard but laid out as a row, with the text aligned to the start
 * instead of centred.
 */
package com.quatetra.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Like EmptyStateCard, the body text may come as subtitle, message or body; the first non-blank
 * one is shown.
 */
@Composable
fun LoadingStateCard(
    title: String,
    subtitle: String? = null,
    message: String? = null,
    body: String? = null,
) {
    // Example: subtitle null, message "Syncing" and body "Please wait" shows "Syncing". Body is
    // ignored whenever an earlier one is present, and all blank omits the second line.
    val text = listOf(subtitle, message, body).firstOrNull { !it.isNullOrBlank() }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        tonalElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No progress value is passed, so the indicator spins indefinitely. At 28.dp with a
            // 3.dp stroke it stays close to the title's height.
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                strokeWidth = 3.dp,
                color = MaterialTheme.colorScheme.primary,
            )
            // weight(1f) gives the text all width left after the spinner and the 16.dp gap, so
            // long text wraps rather than running past the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                if (text != null) {
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
