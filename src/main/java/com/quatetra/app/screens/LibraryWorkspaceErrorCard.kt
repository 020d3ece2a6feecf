package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.library.LibraryUiState
import com.quatetra.app.ui.components.EmptyStateCard

/**
 * List item shown on a load error, with a fixed resource title and uiState.errorMessage as the
 * body.
 */
internal class LibraryWorkspaceErrorCard(
    private val uiState: LibraryUiState,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C234@9720L44,233@9664L253:LibraryScreen.kt#s90vl0")
        // Skip recomposition when the inputs are unchanged and the composer allows it.
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1747665780, changed, -1, "com.quatetra.app.screens.LibraryWorkspaceScreen.<anonymous>.<anonymous>.<anonymous> (LibraryScreen.kt:233)")
        }
        // The title is resolved from resources on each composition, while the message is passed
        // through as the captured state holds it.
        EmptyStateCard(stringResource(R.string.library_error_title, composer, 0), uiState.errorMessage, null, Icons.Filled.Book, composer, 0, 4)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
