/*
 * Adds one to a shared refresh tick each time this callback is invoked.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableIntState

internal class IncrementRefreshTick(
    private val refreshTick: MutableIntState,
) : () -> Unit {
    override fun invoke() { refreshTick.intValue += 1 }
}
