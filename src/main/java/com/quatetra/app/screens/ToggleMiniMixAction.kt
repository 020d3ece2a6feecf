/*
 * Flips the mini mix expanded flag on each call, opening a closed panel and closing an open one.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class ToggleMiniMixAction(
    private val isMiniMixExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isMiniMixExpanded.value = !isMiniMixExpanded.value
    }
}
