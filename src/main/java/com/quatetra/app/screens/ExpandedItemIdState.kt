/*
 * Factory for a new MutableIntState starting at 0, the value that marks no card as expanded.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object ExpandedItemIdState : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
