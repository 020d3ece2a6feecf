/*
 * Draws a 16 dp pin icon whose accessibility label and tint change with whether the item is
 * pinned.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatetra.app.R

@Composable
internal fun NotificationPinIcon(
    isPinned: Boolean
) {
    Icon(
        imageVector = Icons.Filled.PushPin,
        contentDescription = if (isPinned) {
            // While pinned, the label names the unpin action rather than the current state; the
            // unpinned branch names the pin action.
            stringResource(R.string.notification_unpin_action)
        } else {
            stringResource(R.string.notification_pin_action)
        },
        modifier = Modifier.size(16.dp),
        tint = if (isPinned) {
            // The pinned state uses the theme's error color so it stands out from the unpinned
            // tint.
            MaterialTheme.colorScheme.error
        } else {
            // The unpinned tint is onSurfaceVariant at 82% alpha, so it looks slightly faded.
            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.82f)
        }
    )
}
