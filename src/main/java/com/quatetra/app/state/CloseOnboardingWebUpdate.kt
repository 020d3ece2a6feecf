/*
 * Reducer that hides the onboarding web view, and repeated calls give the same state.
 */
package com.quatetra.app.state

/**
 * Only sets showOnboardingWeb to false, leaving the gate and other state untouched.
 */
internal object CloseOnboardingWebUpdate : Function1<AppUiState, AppUiState> {
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(showOnboardingWeb = false)
}
