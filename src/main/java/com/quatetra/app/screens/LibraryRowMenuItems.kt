package com.quatetra.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.quatetra.app.network.RepertoireItem

/**
 * Dropdown content for one library row. It holds an assign entry and a share entry, and each one
 * collapses the menu before its sheet opens.
 */
internal class LibraryRowMenuItems(
    private val onOpenAssignSheet: (Int, String) -> Unit,
    private val scoreId: Int,
    private val item: RepertoireItem,
    private val menuExpanded: MutableState<Boolean>,
    private val onOpenShareSheet: (Int, String) -> Unit,
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(dropdownMenuScope: ColumnScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C443@19122L387,450@19542L385:LibraryScreen.kt#s90vl0")
        // Skip recomposition when the inputs are unchanged and the composer allows it.
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Tracing brackets the item emission, so keep this start paired with the end call at the
        // bottom.
        if (isTraceInProgress()) {
            traceEventStart(365788531, changed, -1, "com.quatetra.app.screens.LibraryRow.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LibraryScreen.kt:443)")
        }
        // Emission order sets the on-screen order: assign appears above share. Each action is
        // built during this composition with the current score id and title.
        DropdownMenuItem(
            `ComposableSingletons$LibraryScreenKt`.INSTANCE.`getLambda_9$app_release`(),
            LibraryRowAssignSheetAction(onOpenAssignSheet, scoreId, item, menuExpanded),
            null,
            null,
            null,
            false,
            null,
            null,
            null,
            composer,
            6,
            0x000001FC,
        )
        DropdownMenuItem(
            `ComposableSingletons$LibraryScreenKt`.INSTANCE.`getLambda_10$app_release`(),
            LibraryRowShareSheetAction(onOpenShareSheet, scoreId, item, menuExpanded),
            null,
            null,
            null,
            false,
            null,
            null,
            null,
            composer,
            6,
            0x000001FC,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
