/*
 * Draws the filled star used for the favorite button. It takes the given accent color when
 * isFavorite is true and the theme's onSurfaceVariant color otherwise.
 */
package com.quatetra.app.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun ViewerTopBarFavoriteIcon(
    favoriteContentDescription: String,
    isFavorite: Boolean,
    favoriteAccent: Color
) {
    Icon(
        imageVector = Icons.Filled.Star,
        contentDescription = favoriteContentDescription,
        tint = if (isFavorite) {
            favoriteAccent
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
    )
}
