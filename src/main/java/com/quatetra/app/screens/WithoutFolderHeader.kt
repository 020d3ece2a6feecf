/*
 * Draws the header of the library section for items that have no folder. Its title comes from a
 * string resource, and its count comes from the list passed in at construction.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.network.RepertoireItem

internal class WithoutFolderHeader(
    private val visibleWithoutFolder: List<RepertoireItem>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        LibrarySectionHeader(
            title = stringResource(R.string.library_without_folder),
            count = visibleWithoutFolder.size,
        )
    }
}
