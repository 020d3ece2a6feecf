/*
 * Adds a key to the suppressed central QR attendance keys; a key already present leaves the set
 * unchanged.
 */
package com.quatetra.app.state

internal class SuppressCentralQrFabAfterScan(
    private val key: String,
) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(
            centralQrAttendanceSuppressedKeys = current.centralQrAttendanceSuppressedKeys + key,
        )
}
