/*
 * Composable back button: an IconButton showing the default back arrow that calls onBack when
 * tapped.
 */
package com.quatetra.app.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun BackButtonContent(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // Passing null marks the arrow as decorative, so accessibility services give it no label.
        Icon(Icons.Default.ArrowBack, contentDescription = null)
    }
}
