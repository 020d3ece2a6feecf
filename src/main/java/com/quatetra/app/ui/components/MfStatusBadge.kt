/*
 * Maps an MfStatusTone to a colour and hands both to ToneBadge, which draws the text in that
 * colour on a faint wash of it.
 */
package com.quatetra.app.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.quatetra.app.ui.theme.ErrorColor
import com.quatetra.app.ui.theme.SuccessColor
import com.quatetra.app.ui.theme.WarningColor

/**
 * A ToneBadge whose colour comes from the tone: Neutral uses the muted text colour, Primary the
 * theme's primary, and the status tones the fixed status colours.
 */
@Composable
fun MfStatusBadge(
    text: String,
    tone: MfStatusTone,
) {
    // Neutral and Primary follow the active colour scheme, so they shift between light and dark.
    // Success, Warning and Error are fixed constants.
    val color = when (tone) {
        MfStatusTone.Neutral -> MaterialTheme.colorScheme.onSurfaceVariant
        MfStatusTone.Primary -> MaterialTheme.colorScheme.primary
        MfStatusTone.Success -> SuccessColor
        MfStatusTone.Warning -> WarningColor
        MfStatusTone.Error -> ErrorColor
    }
    ToneBadge(text = text, color = color)
}
