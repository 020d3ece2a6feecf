/*
 * Clears every page's annotations in one step when the user confirms clear-all. It marks the work
 * unsaved, closes the confirmation and shows the cleared message from viewerText.
 */
package com.quatetra.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quatetra.app.R

internal class ClearAllAnnotationsAction(
    private val context: Context,
    private val annotations: MutableState<Map<Int, PageAnnotations>>,
    private val hasUnsavedChanges: MutableState<Boolean>,
    private val confirmClearAll: MutableState<Boolean>,
    private val feedbackMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        annotations.value = emptyMap()
        // Set even when the map was already empty.
        hasUnsavedChanges.value = true
        confirmClearAll.value = false
        feedbackMessage.value = viewerText(context, R.string.score_viewer_annotations_cleared)
    }
}
