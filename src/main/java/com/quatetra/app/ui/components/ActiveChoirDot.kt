/*
 * Small round dot shown beside the active choir's name in ActiveChoirContextBar.
 */
package com.quatetra.app.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quatetra.app.ui.theme.successColor

/**
 * Declared on AnimatedVisibilityScope, so it can only be called inside AnimatedVisibility content,
 * where its entry and exit are animated.
 */
@Composable
internal fun AnimatedVisibilityScope.ActiveChoirDot() {
    // An 8 dp dot. Clip comes before background so the fill is drawn inside the circle; the other
    // order paints an unclipped square.
    Box(
        Modifier
            .size(8.dp)
            .clip(CircleShape)
            .background(successColor),
    )
}
