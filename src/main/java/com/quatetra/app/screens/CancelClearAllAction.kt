/*
 * Closes the clear-all confirmation by setting its flag to false, changing nothing else.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class CancelClearAllAction(
    private val confirmClearAll: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmClearAll.value = false
    }
}
