/*
 * Adds one PlanBundleCard per bundle product to a lazy list, keyed by code and state through
 * bundleItemKey.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

internal fun LazyListScope.planBundleItems(
    bundles: List<AndroidPlanProduct>,
    snapshot: AndroidUpgradeOptionsSnapshot,
) {
    items(bundles, key = bundleItemKey) { product ->
        PlanBundleCard(product, snapshot.billingClientReady)
    }
}
