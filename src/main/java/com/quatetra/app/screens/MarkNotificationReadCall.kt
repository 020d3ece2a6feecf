/*
 * Suspend callable that marks the target's notification as read on the server and returns its
 * response.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.NotificationReadResponse
import com.quatetra.app.push.NotificationIdRequest
import com.quatetra.app.push.PushNotificationTarget

internal class MarkNotificationReadCall(
    private val target: PushNotificationTarget
) {
    suspend operator fun invoke(): NotificationReadResponse {
        // There is no runCatching here, so any exception thrown by markNotificationRead reaches
        // the caller.
        return ApiClient.apiService.markNotificationRead(NotificationIdRequest(target.notificationId))
    }
}
