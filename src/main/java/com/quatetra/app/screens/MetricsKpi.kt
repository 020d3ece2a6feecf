/*
 * Bundles an icon with a label and value, both kept as strings.
 */
package com.quatetra.app.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class MetricsKpi(
    val icon: ImageVector,
    val label: String,
    val value: String,
)
