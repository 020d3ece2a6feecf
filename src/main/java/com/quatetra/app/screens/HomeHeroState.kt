/*
 * Holds the text, icon, accent colour and click callback for one hero card, tagged with a
 * HomeHeroKind.
 */
package com.quatetra.app.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class HomeHeroState(
    val eyebrow: String,
    val title: String,
    val subtitle: String,
    val cta: String,
    val icon: ImageVector,
    val kind: HomeHeroKind,
    val accent: Color,
    val onClick: () -> Unit
)
