/*
 * Copies the unread flag it receives into one Compose state, replacing the earlier value on each
 * call.
 */
package com.quatetra.app.navigation

import androidx.compose.runtime.MutableState

internal class CentralUnreadCueHandler(
    private val shellCentralUnreadCue: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(hasUnread: Boolean) {
        shellCentralUnreadCue.value = hasUnread
    }
}
