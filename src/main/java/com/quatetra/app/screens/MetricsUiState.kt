/*
 * Models the metrics screen as exactly one of four states: loading, locked, error, or loaded data.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.MetricsData

internal sealed class MetricsUiState {
    object Loading : MetricsUiState()
    data class Locked(val message: String) : MetricsUiState()
    data class Error(val message: String) : MetricsUiState()
    data class Content(val data: MetricsData) : MetricsUiState()
}
