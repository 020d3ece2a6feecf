/*
 * Renders the held message as semi-bold label text in the theme's on-primary color with 14dp
 * horizontal and 10dp vertical padding; the caller supplies whatever container surrounds it.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class PdfMessageContent(private val message: String) {
    @Composable
    fun Content() {
        Text(
            message,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
