/*
 * Groups one page's freehand strokes and text notes; both lists default to empty.
 */
package com.quatetra.app.screens

data class PageAnnotations(
    val strokes: List<AnnotationStroke> = emptyList(),
    val notes: List<AnnotationNote> = emptyList()
)
