/*
 * Composable that fills a row's dropdown column with two entries, assign and share. Each entry's
 * click handler is an object that first sets the shared menuExpanded state to false and then opens
 * its sheet. Both handlers get the same score id and item, so either sheet opens for the row that
 * owns the menu.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.network.RepertoireItem

@Composable
internal fun ColumnScope.LibraryRowMenuItems(
    onOpenAssignSheet: (Int, String) -> Unit,
    scoreId: Int,
    item: RepertoireItem,
    menuExpanded: MutableState<Boolean>,
    onOpenShareSheet: (Int, String) -> Unit,
) {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.library_action_assign)) },
        onClick = LibraryRowAssignSheetAction(onOpenAssignSheet, scoreId, item, menuExpanded),
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.repertoire_share_score)) },
        onClick = LibraryRowShareSheetAction(onOpenShareSheet, scoreId, item, menuExpanded),
    )
}
