/*
 * Renders the localised view-plans string as an unstyled Text, so the enclosing button or row
 * supplies its typography and colour.
 */
package com.quatetra.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R

/**
 * The RowScope receiver lets this serve as a Row-based content slot. The label text comes from
 * string resources.
 */
@Composable
internal fun RowScope.PremiumFeatureGateViewPlansLabel() {
    Text(stringResource(R.string.premium_gate_view_plans))
}
