package com.quatetra.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SaveAnnotationsAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val annotationOwnerId: Int,
    private val scoreId: Int,
    private val annotations: MutableState<Map<Int, PageAnnotations>>,
    private val hasUnsavedChanges: MutableState<Boolean>,
    private val feedbackMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Returns at once while the save runs in scope and stops if that scope is cancelled.
        // Unlike save-and-exit, the screen stays open.
        scope.launch {
            saveCurrentAnnotations(
                context,
                annotationOwnerId,
                scoreId,
                annotations,
                hasUnsavedChanges,
                feedbackMessage
            )
        }
    }
}
