/*
 * Renders one user row of the share sheet's list, marked selected when the user's id is in the
 * sheet's selected ids.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.quatetra.app.library.LibraryManageSheet
import com.quatetra.app.network.LibraryShareUser

internal class LibraryShareItemContent(
    private val items: List<Any?>,
    private val sheet: LibraryManageSheet.Share,
    private val onToggleUser: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the entry at index is not a LibraryShareUser.
        val u = items[index] as LibraryShareUser
        val selected = u.id in sheet.selectedIds
        // Remembered per callback and user, so recomposition reuses one toggle action.
        val onToggle = remember(onToggleUser, u) { LibraryShareToggleAction(onToggleUser, u) }
        ShareUserRow(u, selected, onToggle)
    }
}
