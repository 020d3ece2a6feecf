/*
 * Saves and then leaves: a coroutine writes the current annotations through
 * saveCurrentAnnotations, and only after that call returns does it hide the exit prompt and call
 * onBack.
 */
package com.quatetra.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveAndExitAction(
    private val scope: CoroutineScope,
    private val onBack: () -> Unit,
    private val context: Context,
    private val annotationOwnerId: Int,
    private val scoreId: Int,
    private val annotations: MutableState<Map<Int, PageAnnotations>>,
    private val hasUnsavedChanges: MutableState<Boolean>,
    private val feedbackMessage: MutableState<String?>,
    private val showExitWithUnsavedChanges: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and unlike SaveAnnotationsAction, isSaving is never set on this
        // path.
        scope.launch {
            saveCurrentAnnotations(
                context,
                annotationOwnerId,
                scoreId,
                annotations,
                hasUnsavedChanges,
                feedbackMessage
            )
            // The exit goes ahead without checking feedbackMessage or hasUnsavedChanges, so the
            // screen is left whatever the save reported.
            showExitWithUnsavedChanges.value = false
            onBack()
        }
    }
}
