/*
 * Renders a fixed status word as a small padded label in the theme's primary colour and
 * labelMedium style; it takes no parameters, so every call looks the same.
 */
package com.quatetra.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ActiveChoirLabel() {
    // The label is a fixed literal, so it stays the same in every locale. The padding widens the
    // Text's own bounds around it.
    Text(
        "Activo",
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium,
    )
}
