package com.quatetra.app.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quatetra.app.library.LibraryUiState

/**
 * Search box item in the workspace list. It displays uiState.query and forwards every edit to
 * onQueryChange.
 */
internal class LibraryWorkspaceSearchField(
    private val uiState: LibraryUiState,
    private val onQueryChange: (String) -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C200@8068L1000:LibraryScreen.kt#s90vl0")
        // Skip recomposition when the inputs are unchanged and the composer allows it.
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(883831763, changed, -1, "com.quatetra.app.screens.LibraryWorkspaceScreen.<anonymous>.<anonymous>.<anonymous> (LibraryScreen.kt:200)")
        }
        // The text comes from the captured state, so typed input only shows once onQueryChange
        // leads to a new uiState for this item.
        val value = uiState.query
        // The field spans the full row width.
        val fillMaxWidth = Modifier.fillMaxWidth()
        OutlinedTextField(
            value,
            onQueryChange,
            fillMaxWidth,
            false,
            false,
            null,
            null,
            `ComposableSingletons$LibraryScreenKt`.INSTANCE.`getLambda_4$app_release`(),
            `ComposableSingletons$LibraryScreenKt`.INSTANCE.`getLambda_5$app_release`(),
            null,
            null,
            null,
            null,
            false,
            null,
            null,
            null,
            true,
            0,
            0,
            null,
            RoundedCornerShape(9.dp),
            null,
            composer,
            113246592,
            12582912,
            0,
            6159992,
        )
        // Keep this end call paired with the trace start above.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
