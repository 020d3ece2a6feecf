/*
 * Carries plan, usage, capability and product lists with billing readiness; no property has a
 * default, so every value must be given.
 */
package com.quatetra.app.screens

data class AndroidUpgradeOptionsSnapshot(
    val currentPlan: CurrentAndroidPlan,
    val usage: List<PlanUsageItem>,
    val capabilities: List<PlanCapabilityItem>,
    val recommendation: AndroidPlanProduct?,
    val bundles: List<AndroidPlanProduct>,
    val addOns: List<AndroidPlanProduct>,
    val billingClientReady: Boolean,
    val canManagePurchases: Boolean,
    val billingProvider: String?,
    val billingMessage: String?
)
