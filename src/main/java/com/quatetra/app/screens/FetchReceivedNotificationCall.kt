/*
 * Wraps a single notification lookup as a suspend callable, so callers can fetch the received
 * entry for one push target without handling errors.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ApiClient
import com.quatetra.app.push.NotificationListResponse
import com.quatetra.app.push.PushNotificationTarget

internal class FetchReceivedNotificationCall(
    private val target: PushNotificationTarget
) {
    // Yields null when the request fails.
    suspend operator fun invoke(): NotificationListResponse? = runCatching {
        // Asks the received view for the entry with the target's notificationId, capped at one
        // result.
        ApiClient.apiService.getNotifications(view = "received", notificationId = target.notificationId, limit = 1)
    }.getOrNull()
}
