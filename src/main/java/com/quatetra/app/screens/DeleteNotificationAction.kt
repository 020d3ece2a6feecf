/*
 * Packages a delete request for one inbox notification as a no-argument callback. The constructor
 * captures the notification, the coroutine scope and the shared MutableState holders for busy ids,
 * the list, the unread count and the messages, plus the display strings. invoke passes all of them
 * to deleteNotification, with the notification moved to the last argument.
 */
package com.quatetra.app.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.quatetra.app.push.NotificationItem
import kotlinx.coroutines.CoroutineScope

internal class DeleteNotificationAction(
    private val notification: NotificationItem,
    private val coroutineScope: CoroutineScope,
    private val busyNotificationIds: MutableState<Set<Int>>,
    private val notifications: MutableState<List<NotificationItem>>,
    private val unreadCount: MutableState<Int>,
    private val actionMessage: MutableState<String?>,
    private val actionErrorMessage: MutableState<String?>,
    private val deleteErrorMessage: String,
    private val onRefreshWorkspace: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val deleteMessage: String,
    private val undoLabel: String,
    private val restoreErrorMessage: String,
    private val restoreMessage: String,
) : () -> Unit {
    /**
     * The state holders are captured by reference, so deleteNotification sees their values at tap
     * time, not at construction time.
     */
    override fun invoke() {
        deleteNotification(
            coroutineScope,
            busyNotificationIds,
            notifications,
            unreadCount,
            actionMessage,
            actionErrorMessage,
            deleteErrorMessage,
            onRefreshWorkspace,
            snackbarHostState,
            deleteMessage,
            undoLabel,
            restoreErrorMessage,
            restoreMessage,
            notification,
        )
    }
}
