/*
 * Sends a mark-read request for one notification id through the shared API service and returns any
 * thrown exception as a failed Result.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.NotificationReadResponse
import com.quatetra.app.push.NotificationIdRequest

internal suspend fun markReadResponse(notificationId: Int): Result<NotificationReadResponse> {
  return runCatching {
    ApiClient.apiService.markNotificationRead(NotificationIdRequest(notification_id = notificationId))
  }
}
