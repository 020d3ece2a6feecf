/*
 * Holds which library management sheet is open as one sealed state: none, a share sheet for
 * picking users, or an assign sheet for picking a repertoire, each with its own progress and error
 * fields.
 */
package com.quatetra.app.library

import com.quatetra.app.network.ChoirRepertoireItem
import com.quatetra.app.network.LibraryShareUser

sealed class LibraryManageSheet {
    data object Hidden : LibraryManageSheet()

    /**
     * Picked users are kept as a set of ids, so picking one user twice keeps one entry.
     */
    data class Share(
        val scoreId: Int,
        val title: String,
        val query: String = "",
        val users: List<LibraryShareUser> = emptyList(),
        val selectedIds: Set<Int> = emptySet(),
        val sendNotification: Boolean = true,
        val isSearching: Boolean = false,
        val isSaving: Boolean = false,
        val error: String? = null,
    ) : LibraryManageSheet()

    /**
     * Only one repertoire can be picked, with null meaning none. Loading starts as true while the
     * list starts empty.
     */
    data class Assign(
        val scoreId: Int,
        val title: String,
        val repertoires: List<ChoirRepertoireItem> = emptyList(),
        val selectedRepertoireId: Int? = null,
        val sendNotification: Boolean = true,
        val isLoadingRepertoires: Boolean = true,
        val isSaving: Boolean = false,
        val error: String? = null,
    ) : LibraryManageSheet()
}
