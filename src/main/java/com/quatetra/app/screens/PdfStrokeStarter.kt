/*
 * Starts a new stroke on drag start. Any earlier points are replaced by one point, built by
 * passing the start offset and the page size to normalizePoint.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.collections.listOf

internal data class PdfStrokeStarter(
    val currentStroke: MutableState<List<AnnotationPoint>>,
    val pageSize: MutableState<IntSize>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        currentStroke.value = listOf(normalizePoint(offset, pageSize.value))
    }
}
