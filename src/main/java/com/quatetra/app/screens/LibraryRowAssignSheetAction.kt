/*
 * Click handler for a row menu's assign entry: it collapses the dropdown, then passes the score id
 * and the item's display title to the caller.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import com.quatetra.app.network.RepertoireItem

internal class LibraryRowAssignSheetAction(
    private val onOpenAssignSheet: (Int, String) -> Unit,
    private val scoreId: Int,
    private val item: RepertoireItem,
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        onOpenAssignSheet(scoreId, item.displayTitle())
    }
}
