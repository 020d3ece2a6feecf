/*
 * Shows the choir switcher by setting its state to true, but only if the permission flag fixed at
 * construction allows it.
 */
package com.quatetra.app.navigation

import androidx.compose.runtime.MutableState

internal class ChoirSwitcherOpenAction(
    private val canOpenChoirSwitcher: Boolean,
    private val showChoirSwitcher: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (canOpenChoirSwitcher) showChoirSwitcher.value = true
    }
}
