package com.quatetra.app.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.CapabilityData
import com.quatetra.app.network.WorkspacePlan
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PlansViewModel : ViewModel() {
    private val _uiState = MutableStateFlow<PlansUiState>(PlansUiState.Loading)
    val uiState: StateFlow<PlansUiState> = _uiState.asStateFlow()

    fun load(plan: WorkspacePlan?, planStatus: String, capabilities: CapabilityData?) {
        // Reset to Loading first so a reload never shows the previous result while the request
        // runs.
        _uiState.value = PlansUiState.Loading

        viewModelScope.launch {
            val optionsResult = runCatching { ApiClient.getAndroidUpgradeOptions() }
            optionsResult.exceptionOrNull()?.let { error ->
                _uiState.value = PlansUiState.Error(error.toUserMessage())
                return@launch
            }

            val response = optionsResult.getOrThrow()
            // A missing current plan counts as failure even when success is true.
            if (response.success != true || response.current == null) {
                // Blank server messages become null rather than an empty error text.
                _uiState.value = PlansUiState.Error(response.message?.takeIf { it.isNotBlank() })
                return@launch
            }

            val snapshot = response.toSnapshot()
            logPlanProductStates(snapshot)
            // Order matters: lacking purchase rights wins over an empty catalog.
            _uiState.value = when {
                !snapshot.canManagePurchases -> PlansUiState.Unavailable()
                snapshot.bundles.isEmpty() && snapshot.addOns.isEmpty() -> PlansUiState.Empty()
                else -> PlansUiState.Content(snapshot)
            }
        }
    }
}
