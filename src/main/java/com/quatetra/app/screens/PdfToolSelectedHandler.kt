/*
 * Tool-selection callback that stores the chosen PdfTool in shared state, replacing the previous
 * selection.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class PdfToolSelectedHandler(
    private val tool: MutableState<PdfTool>
) : (PdfTool) -> Unit {
    override fun invoke(selectedTool: PdfTool) {
        tool.value = selectedTool
    }
}
