/*
 * A text note at x, y, given a random UUID id by default.
 */
package com.quatetra.app.screens

import java.util.UUID

data class AnnotationNote(
    val id: String = UUID.randomUUID().toString(),
    val x: Float,
    val y: Float,
    val text: String,
)
