/*
 * One usage row: formatted used and limit labels, detail, state.
 */
package com.quatetra.app.screens

data class PlanUsageItem(
    val code: String,
    val label: String,
    val usedLabel: String,
    val limitLabel: String,
    val detail: String,
    val state: AndroidPlanProductState,
)
