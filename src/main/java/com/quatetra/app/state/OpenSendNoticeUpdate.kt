/*
 * Sets sendNoticeOpen to true and leaves the rest of the state unchanged.
 */
package com.quatetra.app.state

internal object OpenSendNoticeUpdate : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState) = current.copy(sendNoticeOpen = true)
}
