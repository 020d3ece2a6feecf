/*
 * Pairs a metric code with its display value; equality compares both fields.
 */
package com.quatetra.app.screens

internal data class MetricDisplayItem(
    val code: String,
    val value: String
)
