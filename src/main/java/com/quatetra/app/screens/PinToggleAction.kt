/*
 * Turns a pin or unpin request for one notification into a no-argument callback. It keeps the
 * scope, the busy-id, list and message states, and the pinned, unpinned, limit and generic error
 * strings, and passes them to togglePin with the notification as the last argument.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import com.quatetra.app.push.NotificationItem
import kotlinx.coroutines.CoroutineScope

internal class PinToggleAction(
    private val notification: NotificationItem,
    private val coroutineScope: CoroutineScope,
    private val busyNotificationIds: MutableState<Set<Int>>,
    private val actionMessage: MutableState<String?>,
    private val actionErrorMessage: MutableState<String?>,
    private val pinnedMessage: String,
    private val unpinnedMessage: String,
    private val notifications: MutableState<List<NotificationItem>>,
    private val pinLimitMessage: String,
    private val pinGenericError: String,
) : () -> Unit {
    override fun invoke() {
        togglePin(coroutineScope, busyNotificationIds, actionMessage, actionErrorMessage, pinnedMessage, unpinnedMessage, notifications, pinLimitMessage, pinGenericError, notification)
    }
}
