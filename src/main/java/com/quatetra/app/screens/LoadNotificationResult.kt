/*
 * Fetches up to 100 inbox notifications for a choir scope, with the server view and the unread
 * flag taken from the selected filter.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import com.quatetra.app.network.ApiClient
import com.quatetra.app.push.NotificationListResponse

internal suspend fun loadNotificationResult(
    scopedChoirId: Int?,
    selectedFilter: MutableState<NotificationInboxFilter>,
): Result<NotificationListResponse> = runCatching {
    // Archived asks for view "archived" with unread null, Unread asks for "received" with unread
    // true, and any other filter asks for "received" with unread null. An exception from the call
    // comes back as a failed Result.
    ApiClient.apiService.getNotifications(
        choirId = scopedChoirId,
        view = if (selectedFilter.value == NotificationInboxFilter.Archived) "archived" else "received",
        unread = if (selectedFilter.value == NotificationInboxFilter.Unread) true else null,
        limit = 100,
    )
}
