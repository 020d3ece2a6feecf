/*
 * Flips the shared expansion state. The expanded flag captured at composition decides whether to
 * clear the shared id or store this item's id.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableIntState

import com.quatetra.app.network.RepertoireItem

internal class AudioScreenToggleExpand(
    private val expanded: Boolean,
    private val item: RepertoireItem,
    private val expandedItemId: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // 0 collapses every card; items without an id use -1
        expandedItemId.intValue = if (expanded) 0 else (item.id ?: -1)
    }
}
