/*
 * Presents MixerHeader as a lazy-list item by forwarding every argument to it unchanged.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PremiumMixHeaderItem(
    title: String,
    subtitle: String,
    isFavorite: Boolean,
    favoriteEnabled: Boolean,
    favoriteContentDescription: String,
    onBack: () -> Unit,
    onFavoriteToggle: () -> Unit,
    palette: MixerPalette,
) {
    // No item-scope modifier is applied here. The LazyItemScope receiver only limits where this
    // function can be called.
    MixerHeader(
        title = title,
        subtitle = subtitle,
        isFavorite = isFavorite,
        favoriteEnabled = favoriteEnabled,
        favoriteContentDescription = favoriteContentDescription,
        onBack = onBack,
        onFavoriteToggle = onFavoriteToggle,
        palette = palette,
    )
}
