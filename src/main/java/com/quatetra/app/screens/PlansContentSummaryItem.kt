/*
 * Renders one lazy list item summarizing the current plan, its usage and the recommendation, all
 * from the same snapshot.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PlansContentSummary(snapshot: AndroidUpgradeOptionsSnapshot) {
    CurrentPlanSummaryCard(
        plan = snapshot.currentPlan,
        usage = snapshot.usage,
        recommendation = snapshot.recommendation,
    )
}
