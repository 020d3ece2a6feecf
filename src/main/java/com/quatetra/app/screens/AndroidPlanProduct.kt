/*
 * Holds one plan entry as display strings plus its state and its capability and limit lists;
 * productId, badgeLabel, rawState, kind and available may be null.
 */
package com.quatetra.app.screens

data class AndroidPlanProduct(
    val code: String,
    val productId: String?,
    val title: String,
    val subtitle: String,
    val priceLabel: String,
    val badgeLabel: String?,
    val state: AndroidPlanProductState,
    val rawState: String? = null,
    val kind: String? = null,
    val available: Boolean? = null,
    val capabilities: List<PlanCapabilityItem>,
    val limits: List<PlanLimitItem>
)
