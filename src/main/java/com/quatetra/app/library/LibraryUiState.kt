/*
 * Holds the library screen's state as one immutable data class. Defaults describe an empty, idle
 * screen with no choir selected (activeChoirId 0) and the manage sheet hidden.
 */
package com.quatetra.app.library

import com.quatetra.app.network.LibraryFolder
import com.quatetra.app.network.RepertoireItem

data class LibraryUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val activeChoirId: Int = 0,
    val query: String = "",
    val folders: List<LibraryFolder> = emptyList(),
    val withoutFolderItems: List<RepertoireItem> = emptyList(),
    val canToggleFavorite: Boolean = false,
    val canManageAssignments: Boolean = false,
    val favoriteMutationIds: Set<Int> = emptySet(),
    val manageSheet: LibraryManageSheet = LibraryManageSheet.Hidden,
    val toastMessage: String? = null
)
