/*
 * Throws away the note draft without storing it, clearing the same three fields that
 * CommitPendingNoteAction resets.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class DismissPendingNoteAction(
    private val pendingNotePage: MutableState<Int?>,
    private val pendingNotePoint: MutableState<AnnotationPoint?>,
    private val pendingNoteText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        pendingNotePage.value = null
        pendingNotePoint.value = null
        pendingNoteText.value = ""
    }
}
