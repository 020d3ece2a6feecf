/*
 * Adds one to the shared refresh tick on every call, as a callback.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableIntState

internal class IncrementRefreshTickAlt(
    private val refreshTick: MutableIntState,
) : () -> Unit {
    override fun invoke() { refreshTick.intValue += 1 }
}
