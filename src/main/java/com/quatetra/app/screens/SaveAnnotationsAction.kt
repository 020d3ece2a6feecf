/*
 * Manual save: a coroutine raises isSaving, then hands the annotation map for annotationOwnerId
 * and scoreId to saveCurrentAnnotations together with the unsaved and feedback states, and lowers
 * isSaving afterwards.
 */
package com.quatetra.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveAnnotationsAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val annotationOwnerId: Int,
    private val scoreId: Int,
    private val annotations: MutableState<Map<Int, PageAnnotations>>,
    private val hasUnsavedChanges: MutableState<Boolean>,
    private val feedbackMessage: MutableState<String?>,
    private val isSaving: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The save button shows its spinner until the write returns.
            isSaving.value = true
            saveCurrentAnnotations(
                context,
                annotationOwnerId,
                scoreId,
                annotations,
                hasUnsavedChanges,
                feedbackMessage
            )
            // This line is reached only when saveCurrentAnnotations returns normally; if that call
            // throws, isSaving stays true.
            isSaving.value = false
        }
    }
}
