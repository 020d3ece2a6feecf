/*
 * Holds the current plan's key, code, name, status, billing source and limit items.
 */
package com.quatetra.app.screens

data class CurrentAndroidPlan(
    val planKey: String?,
    val planCode: String?,
    val name: String,
    val status: String,
    val billingSource: String?,
    val limits: List<PlanLimitItem>,
)
