/*
 * Lays out the body of a score work card: an optional description, one badge per score file, and a
 * full-width open button. The caller supplies the score files and the open action, and this
 * content only renders them and forwards clicks. Its AnimatedVisibilityScope receiver means it can
 * only be called from inside animated-visibility content.
 */
package com.quatetra.app.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quatetra.app.network.RepertoireItem
import com.quatetra.app.network.RepertoireMedia
import com.quatetra.app.ui.components.ToneBadge

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AnimatedVisibilityScope.ScoreWorkCardContent(
    item: RepertoireItem,
    scoreFiles: List<RepertoireMedia>,
    onOpen: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Blank descriptions become null so no empty Text takes up space in the column.
        val description = item.displayDescription().takeUnless { it.isBlank() }
        if (description != null) {
            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            scoreFiles.forEachIndexed { index, media ->
                // Files without a label get a numbered fallback name
                val label = media.displayLabel()
                // Numbering follows list position from one, so an unlabeled third file reads
                // "Partitura 3".
                ToneBadge(
                    if (label.isBlank()) "Partitura ${index + 1}" else label,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
        // Disabled when the work has no id, so onOpen cannot fire for an item without one.
        Button(
            onClick = onOpen,
            modifier = Modifier.fillMaxWidth(),
            enabled = item.id != null,
            shape = MaterialTheme.shapes.large
        ) {
            Text("Abrir")
        }
    }
}
