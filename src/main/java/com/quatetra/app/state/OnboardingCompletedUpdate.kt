package com.quatetra.app.state

private object OnboardingCompletedUpdate : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // Only hides onboarding; navigation and login fields are left unchanged.
        return state.copy(isOnboardingVisible = false)
    }
}
