// Stand-in for Firebase Cloud Messaging (Google's push service, which can't be had here). It plays
// FCM's part towards the app's QuatetraFirebaseMessagingService on the device: it hands the service
// a new registration token (onNewToken) and a push message (onMessageReceived), as the Firebase SDK
// would, so that the app's own code runs its whole path: registering the device with the backend
// (api/notifications/register-device.php) and showing the system notification on its channel.
// pushFor builds the data message the backend sends for one of its notifications.
package com.quatetra.stub.push

import com.google.firebase.messaging.RemoteMessage
import com.quatetra.app.push.QuatetraFirebaseMessagingService
import com.quatetra.stub.backend.BackendStub
import org.robolectric.Robolectric

object StubFirebaseMessaging {
    private const val SENDER_ID = "000000000000"
    private var nextMessage = 0

    /** FCM issued the device a new registration token. */
    fun newToken(token: String) {
        // Runs on the test's own thread, whereas the Firebase SDK calls the service's callbacks on
        // a background thread.
        service().onNewToken(token)
    }

    /** FCM delivers a data message to the app. */
    fun deliver(data: Map<String, String>) {
        // Only the destination, id and data are set, so fields FCM fills on delivery, such as the
        // sender and sent time, stay unset.
        val message = RemoteMessage.Builder("$SENDER_ID@fcm.googleapis.com")
            .setMessageId("stub-fcm-${++nextMessage}")
            .setData(data)
            .build()
        service().onMessageReceived(message)
    }

    /** The data message the backend pushes for its notification [notificationId]. */
    fun pushFor(stub: BackendStub, notificationId: Int): Map<String, String> {
        val notification = stub.store.notifications.getValue(notificationId)
        val sender = notification.senderUserId?.let { stub.store.users[it] }
        return buildMap {
            put("notification_id", notification.id.toString())
            put("type", notification.type)
            put("priority", notification.priority)
            put("title", notification.title)
            put("body", notification.body)
            sender?.let { put("sender_name", it.displayName) }
            put("message_text", notification.body)
            notification.choirId?.let { put("choir_id", it.toString()) }
            notification.choirName?.let { put("choir_name", it) }
        }
    }

    /** The app's messaging service as the system starts it for each delivery. */
    private fun service(): QuatetraFirebaseMessagingService =
        Robolectric.setupService(QuatetraFirebaseMessagingService::class.java)
}
