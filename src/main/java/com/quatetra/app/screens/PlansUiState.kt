/*
 * States the plans screen can show: loading, a loaded snapshot, or unavailable, empty and error
 * cases with an optional message.
 */
package com.quatetra.app.screens

sealed class PlansUiState {
    object Loading : PlansUiState()
    data class Content(val snapshot: AndroidUpgradeOptionsSnapshot) : PlansUiState()
    data class Unavailable(val message: String? = null) : PlansUiState()
    data class Empty(val message: String? = null) : PlansUiState()
    data class Error(val message: String? = null) : PlansUiState()
}
