/*
 * Sends a delete request for one notification id through the shared API service and returns any
 * thrown exception as a failed Result.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.NotificationMutationResponse
import com.quatetra.app.push.NotificationIdRequest

internal suspend fun deleteNotificationResponse(notificationId: Int): Result<NotificationMutationResponse> {
  return runCatching {
    ApiClient.apiService.deleteNotification(NotificationIdRequest(notification_id = notificationId))
  }
}
