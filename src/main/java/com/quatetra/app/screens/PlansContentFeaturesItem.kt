/*
 * Shows the snapshot's capabilities in an IncludedFeaturesCard as one lazy list item.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PlansContentFeatures(snapshot: AndroidUpgradeOptionsSnapshot) {
    IncludedFeaturesCard(capabilities = snapshot.capabilities)
}
