/*
 * Holds one plan capability's code, display texts and product state.
 */
package com.quatetra.app.screens

data class PlanCapabilityItem(
    val code: String,
    val label: String,
    val detail: String,
    val state: AndroidPlanProductState,
)
