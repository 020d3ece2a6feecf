package com.quatetra.app.screens

/**
 * Data class, so equality and hashing compare both code and value.
 */
private data class MetricDisplayItem(
    val code: String,
    val value: String
)
