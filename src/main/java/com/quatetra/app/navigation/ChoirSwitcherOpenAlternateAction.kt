/*
 * Same logic as ChoirSwitcherOpenAction: sets the switcher state to true only when the constructor
 * flag permits opening.
 */
package com.quatetra.app.navigation

import androidx.compose.runtime.MutableState

internal class ChoirSwitcherOpenAlternateAction(
    private val canOpenChoirSwitcher: Boolean,
    private val showChoirSwitcher: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (canOpenChoirSwitcher) showChoirSwitcher.value = true
    }
}
