/*
 * Click handler that collapses a row's dropdown by setting its shared expanded state to false.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class LibraryRowCloseMenuAction(
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
    }
}
