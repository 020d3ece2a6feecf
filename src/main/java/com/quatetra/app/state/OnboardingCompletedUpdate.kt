package com.quatetra.app.state

internal object OnboardingCompletedUpdate : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // Only hides the onboarding web view; navigation and login fields are left unchanged.
        return state.copy(showOnboardingWeb = false)
    }
}
