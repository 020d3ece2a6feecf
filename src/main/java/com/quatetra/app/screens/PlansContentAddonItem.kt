/*
 * Adds one AddonCard per addon product to a lazy list, keyed through addonItemKey.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

internal fun LazyListScope.planAddonItems(
    addons: List<AndroidPlanProduct>,
    snapshot: AndroidUpgradeOptionsSnapshot,
) {
    // All cards share the snapshot's single billing-ready flag.
    items(addons, key = addonItemKey) { product ->
        AddonCard(product, snapshot.billingClientReady)
    }
}
