/*
 * Supplies a lazy list item that draws the summary strip for an already prepared summary; the item
 * scope is not used.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AttendanceSummaryItem(
    private val summary: AttendanceSummaryUi,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        AttendanceSummaryStrip(summary = summary)
    }
}
