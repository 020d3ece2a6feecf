/*
 * Flips the rail's expanded state on each call, so two calls in a row restore the original value.
 */
package com.quatetra.app.navigation

import androidx.compose.runtime.MutableState

internal class RailToggleAction(
    private val railExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        railExpanded.value = !railExpanded.value
    }
}
