package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Initial state for the set of collapsed group keys: empty.
internal object CollapsedKeysInitializer : Function0<MutableState<Set<String>>> {
    override fun invoke(): MutableState<Set<String>> {
        // An empty set means no group key starts collapsed.
        return mutableStateOf(value = setOf())
    }
}
