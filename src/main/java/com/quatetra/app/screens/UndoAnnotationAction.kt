/*
 * Undo step: removeLastAnnotation derives a new map from the current annotations, and the state
 * and the unsaved flag change only when that map compares unequal under Map equality.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class UndoAnnotationAction(
    private val annotations: MutableState<Map<Int, PageAnnotations>>,
    private val hasUnsavedChanges: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val updated = removeLastAnnotation(annotations.value)
        // Only mark as changed when something was actually removed
        if (updated != annotations.value) {
            annotations.value = updated
            hasUnsavedChanges.value = true
        }
    }
}
