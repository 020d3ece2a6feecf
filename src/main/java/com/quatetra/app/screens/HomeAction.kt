/*
 * Describes one home action: its id, title, icon, accent color, optional lock title and message,
 * and click handler.
 */
package com.quatetra.app.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class HomeAction(
    val id: String,
    val title: String,
    val icon: ImageVector,
    val accent: Color,
    val locked: Boolean,
    val lockTitle: String? = null,
    val lockMessage: String? = null,
    val onClick: () -> Unit,
)
