/*
 * Wraps marking one notification as read into a no-argument callback. It captures the active choir
 * id, the selected filter, the refresh tick, the list, the unread count, the busy ids and the
 * message states, and hands all of them to markRead when invoked.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quatetra.app.push.NotificationItem
import kotlinx.coroutines.CoroutineScope

internal class MarkReadAction(
    private val notification: NotificationItem,
    private val coroutineScope: CoroutineScope,
    private val busyNotificationIds: MutableState<Set<Int>>,
    private val actionMessage: MutableState<String?>,
    private val actionErrorMessage: MutableState<String?>,
    private val activeChoirId: Int,
    private val unreadCount: MutableState<Int>,
    private val notifications: MutableState<List<NotificationItem>>,
    private val selectedFilter: MutableState<NotificationInboxFilter>,
    private val onRefreshWorkspace: () -> Unit,
    private val refreshTick: MutableIntState,
    private val markReadError: String,
) : () -> Unit {
    override fun invoke() {
        // The notification goes last, after the state holders and the error string, to match
        // markRead's parameter order.
        markRead(coroutineScope, busyNotificationIds, actionMessage, actionErrorMessage, activeChoirId, unreadCount, notifications, selectedFilter, onRefreshWorkspace, refreshTick, markReadError, notification)
    }
}
