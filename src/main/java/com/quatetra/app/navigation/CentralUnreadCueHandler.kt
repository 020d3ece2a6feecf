package com.quatetra.app.navigation

import androidx.compose.runtime.MutableState

internal class CentralUnreadCueHandler(
    private val shellCentralUnreadCue: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Copies the latest unread flag into shell state without comparing it to the old value.
     */
    override fun invoke(p1: Boolean) {
        shellCentralUnreadCue.value = p1
    }
}
