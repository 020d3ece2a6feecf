/*
 * Holds one plan limit's code, label and preformatted value text.
 */
package com.quatetra.app.screens

data class PlanLimitItem(
    val code: String,
    val label: String,
    val valueLabel: String,
)
