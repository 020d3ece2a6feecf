/*
 * Wraps a view-model load in a no-argument callback; plan, status and capabilities are captured
 * when it is built, not when invoked.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.CapabilityData
import com.quatetra.app.network.WorkspacePlan

internal fun plansLoadAction(
    viewModel: PlansViewModel,
    plan: WorkspacePlan?,
    planStatus: String,
    capabilities: CapabilityData?,
): () -> Unit = {
    viewModel.load(plan, planStatus, capabilities)
}
