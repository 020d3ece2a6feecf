/*
 * Appends the key to the dismissed pulse keys and leaves all other state as it was.
 */
package com.quatetra.app.state

internal class DismissCentralQrFabPulseUpdate(
    private val key: String
) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState {
        return current.copy(
            centralQrPulseDismissedKeys = current.centralQrPulseDismissedKeys + key
        )
    }
}
