/*
 * Lists the PDF viewer's tools, each pairing an icon with a string resource ID for its label.
 */
package com.quatetra.app.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.FormatUnderlined
import androidx.compose.material.icons.filled.Highlight
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.ui.graphics.vector.ImageVector

import com.quatetra.app.R

/* ======================
PDF viewer
====================== */

enum class PdfTool(val icon: ImageVector, val labelRes: Int) {
    /**
     * labelRes is a resource ID, so it must be resolved, for example with stringResource, before
     * it can be shown; VIEW uses the move icon and move label.
     */
    VIEW(Icons.Filled.OpenWith, R.string.score_viewer_tool_move),
    DRAW(Icons.Filled.Brush, R.string.score_viewer_tool_draw),
    UNDERLINE(Icons.Filled.FormatUnderlined, R.string.score_viewer_tool_underline),
    HIGHLIGHT(Icons.Filled.Highlight, R.string.score_viewer_tool_highlight),
    /**
     * The auto-mirrored sticky-note icon flips in right-to-left layouts.
     */
    NOTE(Icons.AutoMirrored.Filled.StickyNote2, R.string.score_viewer_tool_note)
}
