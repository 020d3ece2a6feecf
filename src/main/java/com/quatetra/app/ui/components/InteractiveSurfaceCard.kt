/*
 * Builds a Column card by chaining the caller's modifier with clip, background, border, an
 * optional click handler and padding around the caller's content.
 */
package com.quatetra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

/**
 * A rounded, outlined card. The background is brush when given, else the surface colour; with
 * onClick the whole card is clickable, with the ripple clipped to the corners.
 */
@Composable
fun InteractiveSurfaceCard(
    modifier: Modifier = Modifier,
    brush: Brush? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = MaterialTheme.shapes.extraLarge
    val background = if (brush != null) {
        Modifier.background(brush)
    } else {
        Modifier.background(MaterialTheme.colorScheme.surface)
    }
    // A null onClick adds nothing, so the card then has no ripple and no click semantics.
    val click = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // Order matters here. clip comes first so the background and click ripple stay inside the
    // rounded shape, and the border draws over the background at the outer edge. clickable sits
    // outside the padding, so the whole card, including its 16.dp inset, responds to taps. The
    // caller's modifier stays outermost.
    Column(
        modifier = modifier
            .clip(shape)
            .then(background)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
            .then(click)
            .padding(16.dp),
        content = content,
    )
}
