/*
 * Creates a new mutable int state set to 0, the value AudioScreenToggleExpand writes to collapse
 * cards.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object AudioScreenInitialExpandedId : () -> MutableIntState {
    override fun invoke(): MutableIntState {
        return mutableIntStateOf(0)
    }
}
