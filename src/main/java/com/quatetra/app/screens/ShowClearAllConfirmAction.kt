/*
 * Opens the clear-all confirmation by setting its flag; no annotations are cleared here.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class ShowClearAllConfirmAction(
    private val confirmClearAll: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmClearAll.value = true
    }
}
