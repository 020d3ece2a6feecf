/*
 * Records an annotation queued for deletion: its page, kind, ID and text.
 */
package com.quatetra.app.screens

data class PendingAnnotationDelete(
    val pageNumber: Int,
    val kind: AnnotationDeleteKind,
    val annotationId: String,
    val annotationText: String
)
