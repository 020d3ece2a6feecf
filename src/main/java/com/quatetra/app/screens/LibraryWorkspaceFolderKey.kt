package com.quatetra.app.screens

import com.quatetra.app.network.LibraryFolder
import com.quatetra.app.network.RepertoireItem

internal class LibraryWorkspaceFolderKey(
    private val folder: LibraryFolder,
) : (RepertoireItem) -> Any {
    /**
     * Prefixing the folder id (or its name when it has none) keeps keys unique when the same item
     * appears in several folders.
     */
    override fun invoke(item: RepertoireItem): Any = "folder-${folder.id ?: folder.displayName()}-${libraryItemStableKey(item)}"
}
