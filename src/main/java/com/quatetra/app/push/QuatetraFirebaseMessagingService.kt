package com.quatetra.app.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quatetra.app.network.ApiClient

class QuatetraFirebaseMessagingService : FirebaseMessagingService() {
    override fun onCreate() {
        super.onCreate()
        // Sets up the API client and registration manager before any token or message callback can
        // use them.
        ApiClient.initialize(applicationContext)
        PushRegistrationManager.initialize(applicationContext)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Every refreshed token goes to PushRegistrationManager.
        PushRegistrationManager.handleNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Log.d(
            "MF_PUSH_DEBUG",
            "onMessageReceived start messageId=${message.messageId} " +
                "from=${message.from} sentTime=${message.sentTime}"
        )
        Log.d("MF_PUSH_DEBUG", "onMessageReceived data payload=${message.data}")
        val notification = message.notification
        Log.d(
            "MF_PUSH_DEBUG",
            "onMessageReceived notification payload title=${notification?.title} " +
                "body=${notification?.body}"
        )

        ApiClient.initialize(applicationContext)
        PushRegistrationManager.initialize(applicationContext)
        val target = PushNotificationTarget.fromRemoteMessage(message)
        // Messages whose id cannot be parsed are dropped, and no notification is shown.
        if (target == null) {
            Log.w(
                "MF_PUSH_DEBUG",
                "onMessageReceived ignored: notification_id/messageId could not be parsed"
            )
            return
        }

        Log.d(
            "MF_PUSH_DEBUG",
            "parsed target notificationId=${target.notificationId} " +
                "title=${target.title} body=${target.body} deepLink=${target.normalizedDeepLink()}"
        )

        // Everything else, including the fallback text and the image download, is done in
        // showLocalNotification.
        showLocalNotification(applicationContext, target)
    }
}
