/*
 * Composes one AudioWorkCard for the item at a list index. Its expanded flag comes from the shared
 * state, and it builds new toggle and open-viewer callbacks for that item on each composition.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import com.quatetra.app.network.RepertoireItem

/**
 * Draws the card at index. All cards share one expandedItemId, so opening one card closes the
 * previous one.
 */
internal class AudioScreenItemContent(
    private val items: List<RepertoireItem>,
    private val expandedItemId: MutableIntState,
    private val onOpenViewer: (Int, ScoreViewerMode) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // For example, a shared value of 7 expands only the item with id 7. Every item without an
        // id compares as -1, so all such items expand and collapse together.
        val expanded = expandedItemId.intValue == (item.id ?: -1)
        AudioWorkCard(
            item = item,
            expanded = expanded,
            onToggleExpand = AudioScreenToggleExpand(expanded, item, expandedItemId),
            onOpenViewer = AudioScreenOpenViewer(item, onOpenViewer)
        )
    }
}
