package com.quatetra.app.screens

import com.quatetra.app.network.LibraryFolder
import com.quatetra.app.network.RepertoireItem

internal class LibraryWorkspaceFolderKey(
    private val folder: LibraryFolder,
) : (RepertoireItem) -> Any {
    /**
     * Prefixing the folder id keeps keys unique when the same item appears in several folders.
     */
    override fun invoke(item: RepertoireItem): Any = "folder-${folder.id}-${item.libraryItemStableKey()}"
}
