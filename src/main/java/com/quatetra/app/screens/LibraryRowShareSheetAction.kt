/*
 * Menu click handler for the share entry: it collapses the row's dropdown, then asks the caller to
 * open the share sheet with the score id and display title.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import com.quatetra.app.network.RepertoireItem

internal class LibraryRowShareSheetAction(
    private val onOpenShareSheet: (Int, String) -> Unit,
    private val scoreId: Int,
    private val item: RepertoireItem,
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        onOpenShareSheet(scoreId, item.displayTitle())
    }
}
