/*
 * Renders the localised not-now string as a plain Text that inherits style and colour from its
 * slot. The RowScope receiver means it can only be called inside Row-based content.
 */
package com.quatetra.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R

/**
 * Same RowScope shape as PremiumFeatureGateViewPlansLabel, so either label fits the same kind of slot.
 */
@Composable
internal fun RowScope.PremiumFeatureGateNotNowLabel() {
    Text(stringResource(R.string.premium_gate_not_now))
}
