/*
 * Receives Firebase Cloud Messaging callbacks. New tokens are handed to PushRegistrationManager.
 * Each incoming message is parsed into a PushNotificationTarget and shown as a local notification.
 * Tapping that notification opens MainActivity with a deep link and the target's fields as extras.
 * When a profile image URL is present, the image is downloaded and set as the large icon before
 * posting. ApiClient and PushRegistrationManager are initialized before tokens or messages are
 * handled.
 */
package com.quatetra.app.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quatetra.app.MainActivity
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class QuatetraFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Initializes both singletons here so that they are set up before any token or message
     * callback runs.
     */
    override fun onCreate() {
        super.onCreate()
        ApiClient.initialize(applicationContext)
        PushRegistrationManager.initialize(applicationContext)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushRegistrationManager.handleNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Log.d(
            TAG,
            "onMessageReceived start messageId=${message.messageId} " +
                "from=${message.from} sentTime=${message.sentTime}"
        )
        Log.d(TAG, "onMessageReceived data payload=${message.data}")
        val notification = message.notification
        Log.d(
            TAG,
            "onMessageReceived notification payload title=${notification?.title} " +
                "body=${notification?.body}"
        )

        // Initializes the singletons again before parsing, as onCreate already does.
        ApiClient.initialize(applicationContext)
        PushRegistrationManager.initialize(applicationContext)
        // A null target means neither the notification_id nor the messageId could be parsed, so
        // the message is dropped without posting anything.
        val target = PushNotificationTarget.fromRemoteMessage(message)
        if (target == null) {
            Log.w(
                TAG,
                "onMessageReceived ignored: notification_id/messageId could not be parsed"
            )
            return
        }

        Log.d(
            TAG,
            "parsed target notificationId=${target.notificationId} " +
                "title=${target.title} body=${target.body} deepLink=${target.normalizedDeepLink()}"
        )

        // Runs synchronously within this callback, including any profile image download.
        showLocalNotification(applicationContext, target)
    }
}

private const val TAG = "MF_PUSH_DEBUG"

/**
 * Applied separately to the connect timeout and to the read timeout.
 */
private const val PROFILE_IMAGE_TIMEOUT_MS = 3_000

/**
 * Uses the notification id when it is positive; otherwise it hashes the normalized deep link. For
 * example, id 42 gives key 42, while id 0 gives abs(hash of the link). Posting again with the same
 * key replaces the earlier notification.
 */
private fun notificationKey(target: PushNotificationTarget): Int {
    return target.notificationId.takeIf { it > 0 }
        ?: kotlin.math.abs(target.normalizedDeepLink().hashCode())
}

/**
 * Always embeds target.notificationId, even when it is zero or negative, unlike the fallback in
 * notificationKey.
 */
private fun notificationDeepLink(target: PushNotificationTarget): String {
    return "quatetra://mensajeria/notification/${target.notificationId}"
}

/**
 * Returns null when the URL is blank, unparsable, or not http/https, or when the download throws.
 * BitmapFactory.decodeStream also returns null for content it cannot decode.
 */
private fun loadProfileBitmap(profileImageUrl: String?): Bitmap? {
    val imageUrl = profileImageUrl?.trim().orEmpty()
    if (imageUrl.isBlank()) {
        return null
    }

    val uri = runCatching { Uri.parse(imageUrl) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
    if (scheme != "https" && scheme != "http") {
        Log.w(TAG, "profile image skipped: unsupported scheme url=$imageUrl")
        return null
    }

    // Any exception from opening, reading or decoding is logged and turned into null. The finally
    // block disconnects the connection on both success and failure.
    return runCatching {
        val connection = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = PROFILE_IMAGE_TIMEOUT_MS
            readTimeout = PROFILE_IMAGE_TIMEOUT_MS
            instanceFollowRedirects = true
            doInput = true
        }
        try {
            connection.inputStream.use { input ->
                BitmapFactory.decodeStream(input)
            }
        } finally {
            connection.disconnect()
        }
    }.getOrElse { error ->
        Log.w(TAG, "profile image download failed url=$imageUrl", error)
        null
    }
}

/**
 * Combined below with FLAG_UPDATE_CURRENT. FLAG_IMMUTABLE keeps the intent from being modified by
 * whoever sends the PendingIntent.
 */
private fun pendingIntentFlags(): Int {
    return PendingIntent.FLAG_IMMUTABLE
}

internal fun showLocalNotification(context: Context, target: PushNotificationTarget) {
    val notificationManagerCompat = NotificationManagerCompat.from(context)
    val notificationsEnabled = notificationManagerCompat.areNotificationsEnabled()
    Log.d(TAG, "notifications enabled=$notificationsEnabled")
    // When the user has turned off notifications for the app, nothing is built or posted.
    if (!notificationsEnabled) {
        Log.w(TAG, "showLocalNotification aborted: notifications are disabled for the app")
        return
    }

    val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The channel must exist before posting to PUSH_CHANNEL_ID.
    PushNotificationChannels.ensurePushChannel(notificationManager)
    val notificationId = notificationKey(target)
    val deepLink = notificationDeepLink(target)
    val senderName = target.senderName?.takeIf { it.isNotBlank() }
    val messageText = target.messageText?.takeIf { it.isNotBlank() }
    val fallbackTitle = target.title?.takeIf { it.isNotBlank() }
    val fallbackBody = target.body?.takeIf { it.isNotBlank() }
    // Blank strings count as missing. For example, a blank senderName with title "Ensayo" gives
    // the title "Ensayo"; if both are missing, the title is "Quatetra".
    val notificationTitle = senderName ?: fallbackTitle ?: "Quatetra"
    val notificationBody = messageText ?: fallbackBody ?: "Tienes una nueva notificacion."

    // Null fields become empty strings. The choir id is passed as a string only when it is
    // positive, and as an empty string otherwise.
    val intent = Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        data = Uri.parse(deepLink)
        putExtra(PushNotificationTarget.EXTRA_NOTIFICATION_ID, target.notificationId)
        putExtra(PushNotificationTarget.EXTRA_NOTIFICATION_TYPE, target.type.orEmpty())
        putExtra(PushNotificationTarget.EXTRA_NOTIFICATION_TITLE, target.title.orEmpty())
        putExtra(PushNotificationTarget.EXTRA_NOTIFICATION_BODY, target.body.orEmpty())
        putExtra(PushNotificationTarget.EXTRA_NOTIFICATION_SENDER_NAME, target.senderName.orEmpty())
        putExtra(PushNotificationTarget.EXTRA_NOTIFICATION_MESSAGE_TEXT, target.messageText.orEmpty())
        putExtra(PushNotificationTarget.EXTRA_NOTIFICATION_PROFILE_IMAGE_URL, target.profileImageUrl.orEmpty())
        putExtra(PushNotificationTarget.EXTRA_NOTIFICATION_CHOIR_ID, target.choirId?.takeIf { it > 0 }?.toString().orEmpty())
        putExtra(PushNotificationTarget.EXTRA_NOTIFICATION_DEEP_LINK, deepLink)
        // If MainActivity is already on top, it receives the intent in onNewIntent instead of a
        // new instance being started.
        addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
    }

    // The notification key serves as the request code. FLAG_UPDATE_CURRENT refreshes the extras
    // when the same key is reused, and different keys keep separate pending intents.
    val pendingIntent = PendingIntent.getActivity(
        context,
        notificationId,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or pendingIntentFlags()
    )

    // A blocking network call made before building the notification; it can wait up to the connect
    // timeout plus the read timeout.
    val profileBitmap = loadProfileBitmap(target.profileImageUrl)

    // Used only for the log line below; "unknown" is logged when the lookup fails.
    val smallIconName = runCatching {
        context.resources.getResourceName(R.drawable.ic_stat_quatetra)
    }.getOrDefault("unknown")
    val channelImportance = PushNotificationChannels.pushChannelImportance(notificationManager)
    Log.d(
        TAG,
        "building notification channelId=${PushNotificationChannels.PUSH_CHANNEL_ID} " +
            "channelImportance=$channelImportance " +
            "smallIcon=ic_stat_quatetra smallIconName=$smallIconName " +
            "notificationId=$notificationId deepLink=$deepLink " +
            "profileImageUrl=${target.profileImageUrl.orEmpty()} " +
            "profileBitmapLoaded=${profileBitmap != null} " +
            "pendingIntentValid=${pendingIntent != null}"
    )

    // Auto-cancel removes the notification when it is tapped. setOnlyAlertOnce suppresses sound
    // and vibration when a notification with the same key is updated.
    val notificationBuilder = NotificationCompat.Builder(context, PushNotificationChannels.PUSH_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_quatetra)
        .setContentTitle(notificationTitle)
        .setContentText(notificationBody)
        .setStyle(NotificationCompat.BigTextStyle().bigText(notificationBody))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(pendingIntent)

    // The large icon is set only when the download and decoding succeeded.
    profileBitmap?.let { notificationBuilder.setLargeIcon(it) }

    val notification = notificationBuilder.build()

    // Failures from notify are logged and not rethrown, so the messaging callback completes
    // normally.
    try {
        notificationManager.notify(notificationId, notification)
        Log.d(
            TAG,
            "NotificationManager.notify called notificationId=$notificationId " +
                "title=$notificationTitle body=$notificationBody"
        )
    } catch (error: Exception) {
        Log.e(TAG, "NotificationManager.notify failed notificationId=$notificationId", error)
    }
}
