/*
 * Describes one list row with its title, subtitle, icon, content description, optional status
 * text, an enabled flag that defaults to true, and a click callback.
 */
package com.quatetra.app.navigation

import androidx.compose.ui.graphics.vector.ImageVector

internal data class MoreListEntry(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val contentDescription: String,
    val enabled: Boolean = true,
    val status: String? = null,
    val onClick: () -> Unit
)
