/*
 * Drops the in-progress stroke points without passing them to any commit callback.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal data class PdfStrokeClear(
    val currentStroke: MutableState<List<AnnotationPoint>>,
) : () -> Unit {
    override fun invoke() {
        currentStroke.value = emptyList()
    }
}
