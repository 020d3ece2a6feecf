/*
 * Composable header for a folder section that shows the folder's display name and the number of
 * works it holds.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.Composable
import com.quatetra.app.network.LibraryFolder

@Composable
internal fun LibraryWorkspaceFolderHeader(folder: LibraryFolder) {
    LibrarySectionHeader(folder.displayName(), folder.works().size)
}
