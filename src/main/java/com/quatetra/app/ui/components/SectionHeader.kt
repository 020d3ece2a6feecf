/*
 * Lays out a section title block. A weighted column holds an optional upper-cased eyebrow, the
 * title and an optional subtitle, and an optional primary-coloured ToneBadge sits beside it.
 */
package com.quatetra.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Title block of a screen section. badge, chipLabel and statusLabel are one trailing chip under
 * three caller names; the first non-blank one is shown. The eyebrow sits above the title.
 */
@Composable
fun SectionHeader(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    eyebrow: String? = null,
    badge: String? = null,
    chipLabel: String? = null,
    statusLabel: String? = null,
) {
    // Example: badge null, chipLabel " " and statusLabel "Draft" picks "Draft". If all three are
    // blank or null, chip is null and no badge is drawn.
    val chip = listOf(badge, chipLabel, statusLabel).firstOrNull { !it.isNullOrBlank() }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the text column all the width the chip does not take, so a long title
        // wraps instead of pushing the chip off the row. With Alignment.Top the chip lines up with
        // the top of the column.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The eyebrow is upper-cased with Kotlin's locale-independent uppercase(), unlike
            // initialsOf in MediaPhotoBadge, which uses the device locale.
            if (!eyebrow.isNullOrBlank()) {
                Text(
                    text = eyebrow.uppercase(),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // subtitle is required, but a blank one is not drawn, leaving just the eyebrow and
            // title.
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (chip != null) {
            ToneBadge(
                text = chip,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
