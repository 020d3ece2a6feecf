/*
 * Builds a list key for an item in the section without a folder.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.RepertoireItem

internal object WithoutFolderKey : (RepertoireItem) -> Any {
    override fun invoke(item: RepertoireItem): Any =
        "without-folder-${libraryItemStableKey(item)}"
}
