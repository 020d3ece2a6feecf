/*
 * Holds the accent color, container color and icon used to style one product family.
 */
package com.quatetra.app.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class PlanVisualStyle(
    val family: ProductFamily,
    val accent: Color,
    val containerColor: Color,
    val icon: ImageVector,
)
