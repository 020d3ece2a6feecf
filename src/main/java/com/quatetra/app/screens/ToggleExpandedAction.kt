/*
 * Click handler that flips one card's expansion through the shared expanded-item state.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableIntState

import com.quatetra.app.network.RepertoireItem

internal class ToggleExpandedAction(
    private val expanded: Boolean,
    private val item: RepertoireItem,
    private val expandedItemIdState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Writes 0 to collapse. Otherwise it writes the id, or -1, which replaces any other
        // expanded card.
        expandedItemIdState.intValue = if (expanded) 0 else (item.id ?: -1)
    }
}
