/*
 * Shows two summary chips in a flow row. The works count is read from audioItems.size, while the
 * caller supplies the track total as it is. The row allows at most two chips per line, and each
 * chip asks for 48% of the row width.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quatetra.app.network.RepertoireItem
import com.quatetra.app.ui.components.InsightChip

internal class AudioScreenItemsSummary(
    private val audioItems: List<RepertoireItem>,
    private val totalTracks: Int
) : @Composable (LazyItemScope) -> Unit {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun invoke(scope: LazyItemScope) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            maxItemsInEachRow = 2
        ) {
            InsightChip(
                label = "Obras",
                value = audioItems.size.toString(),
                modifier = Modifier.fillMaxWidth(0.48f),
                icon = Icons.Filled.GraphicEq,
                accent = MaterialTheme.colorScheme.tertiary
            )
            InsightChip(
                label = "Pistas",
                value = totalTracks.toString(),
                modifier = Modifier.fillMaxWidth(0.48f),
                icon = Icons.Filled.Headphones,
                accent = MaterialTheme.colorScheme.secondary
            )
        }
    }
}
