/*
 * Draws the repertoire item at a list index as a ScoreWorkCard. The card is expanded when the
 * shared MutableIntState holds the item's id, and the card's toggle and open actions are built
 * from that same state.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import com.quatetra.app.network.RepertoireItem

internal class ScoreItemContent(
    private val items: List<RepertoireItem>,
    private val expandedItemIdState: MutableIntState,
    private val onOpenViewer: Function2<Int, ScoreViewerMode, Unit>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val expandedItemId = expandedItemIdState.intValue
        // A null id counts as -1. For example, an item with id 7 is expanded only while the state
        // is 7.
        val expanded = expandedItemId == (item.id ?: -1)
        ScoreWorkCard(
            item = item,
            expanded = expanded,
            onToggle = ToggleExpandedAction(expanded, item, expandedItemIdState),
            onOpen = ViewerOpenAction(item, onOpenViewer),
        )
    }
}
