package com.quatetra.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R

/**
 * Same RowScope shape as PremiumFeatureGateLambda1, so either label fits the same kind of slot.
 */
@Composable
internal fun RowScope.PremiumFeatureGateLambda2() {
    Text(stringResource(R.string.premium_gate_not_now))
}
