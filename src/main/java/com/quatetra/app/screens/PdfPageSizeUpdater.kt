/*
 * A callback that writes each measured page size into the given size state.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal data class PdfPageSizeUpdater(
    val pageSize: MutableState<IntSize>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        pageSize.value = size
    }
}
