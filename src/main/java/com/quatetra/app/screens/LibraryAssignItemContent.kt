/*
 * Renders one repertoire row of the assign sheet's list, marking it selected when its id equals
 * the sheet's selected repertoire id.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.quatetra.app.library.LibraryManageSheet
import com.quatetra.app.network.ChoirRepertoireItem

internal class LibraryAssignItemContent(
    private val items: List<Any?>,
    private val sheet: LibraryManageSheet.Assign,
    private val onRepertoireSelected: (Int?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the entry at index is not a ChoirRepertoireItem.
        val r = items[index] as ChoirRepertoireItem
        val selected = sheet.selectedRepertoireId == r.id
        // Remembered per callback and item, so recomposition reuses one action.
        val pickRepertoire = remember(onRepertoireSelected, r) {
            LibraryAssignPickAction(onRepertoireSelected, r)
        }
        RepertoirePickRow(r, selected, pickRepertoire)
    }
}
