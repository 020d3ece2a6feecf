/*
 * Draws the filled lock at Icon's default size, tinted with the surrounding content colour.
 */
package com.quatetra.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun PremiumFeatureGateLockIcon() {
    // A null contentDescription makes the lock decorative, so screen readers skip it.
    Icon(Icons.Filled.Lock, contentDescription = null)
}
