/*
 * Click handler that expands a row's dropdown. The close action and the menu entries set the same
 * state back to false.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class LibraryRowOpenMenuAction(
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = true
    }
}
