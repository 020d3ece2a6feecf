/*
 * Applies a confirmed delete of one annotation through removeAnnotation, then closes the delete
 * prompt.
 */
package com.quatetra.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quatetra.app.R

internal class ConfirmAnnotationDeleteAction(
    private val deleteTarget: PendingAnnotationDelete,
    private val context: Context,
    private val annotations: MutableState<Map<Int, PageAnnotations>>,
    private val hasUnsavedChanges: MutableState<Boolean>,
    private val feedbackMessage: MutableState<String?>,
    private val pendingAnnotationDelete: MutableState<PendingAnnotationDelete?>,
) : () -> Unit {
    override fun invoke() {
        val updatedAnnotations = removeAnnotation(annotations.value, deleteTarget)
        // Map equality compares contents, so if removeAnnotation returns a map equal to the
        // current one, nothing is written: no unsaved flag and no message.
        if (updatedAnnotations != annotations.value) {
            annotations.value = updatedAnnotations
            hasUnsavedChanges.value = true
            feedbackMessage.value = viewerText(context, R.string.score_viewer_annotation_deleted)
        }
        // Runs in both cases, so the prompt always closes.
        pendingAnnotationDelete.value = null
    }
}
