/*
 * Reducer that hides the send-notice view, and calling it when already closed changes nothing.
 */
package com.quatetra.app.state

/**
 * Only sets sendNoticeOpen to false, and every other field stays as it was.
 */
internal object CloseSendNoticeUpdate : Function1<AppUiState, AppUiState> {
    override fun invoke(current: AppUiState): AppUiState =
        current.copy(sendNoticeOpen = false)
}
