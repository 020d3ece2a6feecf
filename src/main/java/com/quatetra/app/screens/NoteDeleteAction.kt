/*
 * Turns a note's delete request into a no-argument callback that sends a NOTE-kind pending delete
 * for that page.
 */
package com.quatetra.app.screens

internal data class NoteDeleteAction(
    val pageNumber: Int,
    val note: AnnotationNote,
    val onDeleteAnnotation: (PendingAnnotationDelete) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDeleteAnnotation(PendingAnnotationDelete(pageNumber, AnnotationDeleteKind.NOTE, note.id, note.text))
    }
}
