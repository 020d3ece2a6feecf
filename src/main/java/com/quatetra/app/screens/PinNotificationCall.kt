/*
 * Sends one request to set a notice's pinned state through the shared API service, and wraps the
 * outcome in a Result instead of throwing.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.NotificationPinRequest
import com.quatetra.app.network.NotificationPinResponse
import com.quatetra.app.push.PushNotificationTarget

internal suspend fun pinNotificationCall(
    target: PushNotificationTarget,
    requestedPinned: Boolean,
): Result<NotificationPinResponse> =
    runCatching {
        // runCatching turns any exception from this call into a failed Result, including coroutine
        // cancellation.
        ApiClient.apiService.pinNotification(
            NotificationPinRequest(
                target.notificationId,
                requestedPinned,
            ),
        )
    }
