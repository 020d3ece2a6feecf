package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.quatetra.app.network.LibraryFolder

/**
 * Header item for one folder, showing its display name and how many works it holds.
 */
internal class LibraryWorkspaceFolderHeader(
    private val folder: LibraryFolder,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C251@10605L197:LibraryScreen.kt#s90vl0")
        // Skip recomposition when the inputs are unchanged and the composer allows it.
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1070775366, changed, -1, "com.quatetra.app.screens.LibraryWorkspaceScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LibraryScreen.kt:251)")
        }
        // The count is works().size at composition time, so a folder with 12 works shows 12.
        LibrarySectionHeader(folder.displayName(), folder.works().size, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
