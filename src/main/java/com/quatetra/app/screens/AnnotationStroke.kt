/*
 * Points drawn with one PdfTool, given a random UUID id by default.
 */
package com.quatetra.app.screens

import java.util.UUID

data class AnnotationStroke(
    val id: String = UUID.randomUUID().toString(),
    val tool: PdfTool,
    val points: List<AnnotationPoint>,
)
