/*
 * Renders the card shown when the repertoire feature is gated, as a lazy-list item with a fixed
 * localized title and an info icon.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.network.CapabilityFeatureGate
import com.quatetra.app.ui.components.EmptyStateCard

internal class RepertorioLockedItem(private val repertoireGate: CapabilityFeatureGate) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        // The subtitle uses the gate's own message. It falls back to the generic locked subtitle
        // only when that message is null.
        EmptyStateCard(
            title = stringResource(R.string.repertoire_locked_title),
            subtitle = repertoireGate.message
                ?: stringResource(R.string.repertoire_locked_subtitle),
            icon = Icons.Filled.Info,
        )
    }
}
