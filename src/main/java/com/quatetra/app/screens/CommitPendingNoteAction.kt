/*
 * Turns the pending note draft (page, point and text) into a stored note on that page, then resets
 * the draft. Callers must fill page and point before invoking.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class CommitPendingNoteAction(
    private val pendingNotePage: MutableState<Int?>,
    private val pendingNotePoint: MutableState<AnnotationPoint?>,
    private val pendingNoteText: MutableState<String>,
    private val annotations: MutableState<Map<Int, PageAnnotations>>,
    private val hasUnsavedChanges: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // If page or point is missing, nothing changes, not even the draft text.
        val page = pendingNotePage.value ?: return
        val point = pendingNotePoint.value ?: return
        // The text is trimmed, so "  hi " is stored as "hi", and whitespace-only text stores
        // nothing but still resets the draft.
        val text = pendingNoteText.value.trim()
        if (text.isNotBlank()) {
            // A new map is assigned rather than the old one changed, so the state sees a new
            // value.
            annotations.value = annotations.value.toMutableMap().apply {
                // A page with no annotations yet starts from an empty PageAnnotations, and the
                // note is appended after existing ones.
                val pageAnnotations = this[page] ?: PageAnnotations()
                this[page] = pageAnnotations.copy(
                    notes = pageAnnotations.notes + AnnotationNote(
                        x = point.x,
                        y = point.y,
                        text = text,
                    ),
                )
            }
            hasUnsavedChanges.value = true
        }
        pendingNotePage.value = null
        pendingNotePoint.value = null
        pendingNoteText.value = ""
    }
}
