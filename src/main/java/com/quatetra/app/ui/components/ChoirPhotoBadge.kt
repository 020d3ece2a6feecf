/*
 * Adapts a Choir to MediaPhotoBadge by passing its logo URL, name and id straight through; it does
 * no loading of its own.
 */
package com.quatetra.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.quatetra.app.network.Choir

/**
 * The choir's logo, or its initials on a colour fixed by the choir id. A null choir shows an empty
 * coloured circle.
 */
@Composable
fun ChoirPhotoBadge(
    choir: Choir?,
    size: Dp,
) {
    // The id is the seed, so the fallback colour follows the choir even if its name changes. The
    // name also becomes the photo's accessibility description.
    MediaPhotoBadge(
        url = choir?.resolvedLogoUrl(),
        name = choir?.name,
        seed = choir?.resolvedId(),
        size = size,
        contentDescription = choir?.name,
    )
}
