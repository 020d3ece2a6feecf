package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class RepertorioGroupToggle(private val section: RepertorioGroupSection, private val collapsedKeys: MutableState<Set<String>>) : () -> Unit {
    /**
     * A new set is assigned each time so the state change is seen; two taps restore the set.
     */
    override fun invoke() {
            // Adds or removes the section's key from the set of collapsed groups
            collapsedKeys.value =
                if (collapsedKeys.value.contains(section.filterKey)) collapsedKeys.value - section.filterKey else collapsedKeys.value + section.filterKey
        
    }
}
