/*
 * Wraps a back-arrow icon button as a callable composable, and the stored onBack lambda is passed
 * straight through as the click handler.
 */
package com.quatetra.app.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Back button shown on the live-score placeholder screen. */
internal class LiveScorePlaceholderBackButton(
    private val onBack: () -> Unit
) {
    @Composable
    public operator fun invoke() {
        // contentDescription is null, so screen readers get no text label from the arrow icon.
        IconButton(
            onClick = onBack,
            content = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null
                )
            }
        )
    }
}
