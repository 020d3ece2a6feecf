package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * A notice is always shown; only its text depends on the snapshot.
 */
@Composable
internal fun LazyItemScope.PlansContentBilling(
    snapshot: AndroidUpgradeOptionsSnapshot,
    billingPendingMessage: String,
) {
    // A missing or blank billing message falls back to the pending text.
    GlobalBillingNotice(
        message = snapshot.billingMessage?.ifBlank { null } ?: billingPendingMessage,
    )
}
