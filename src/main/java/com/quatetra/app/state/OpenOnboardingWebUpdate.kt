/*
 * Turns on showOnboardingWeb and leaves every other field unchanged.
 */
package com.quatetra.app.state

internal object OpenOnboardingWebUpdate : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState) =
        current.copy(showOnboardingWeb = true)
}
