/*
 * Makes sure the push channel exists with at least default importance, logging its current
 * settings; a missing or too-quiet channel is deleted and created again at high importance.
 */
package com.quatetra.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log

/**
 * Canal de push (debug + creación idempotente).
 */
object PushNotificationChannels {
    private const val TAG = "MF_PUSH_DEBUG"
    const val PUSH_CHANNEL_ID = "quatetra_push"

    fun ensurePushChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensurePushChannel(manager)
    }

    /**
     * Keeps an existing channel of importance DEFAULT or higher, whether that level was set by the
     * app or the user.
     */
    fun ensurePushChannel(manager: NotificationManager) {
        val existing = manager.getNotificationChannel(PUSH_CHANNEL_ID)
        if (existing != null) {
            Log.d(
                TAG,
                "existing channel id=$PUSH_CHANNEL_ID importance=${existing.importance} " +
                    "name=${existing.name} sound=${existing.sound} " +
                    "vibration=${existing.shouldVibrate()}",
            )
            if (existing.importance >= NotificationManager.IMPORTANCE_DEFAULT) return
            Log.w(
                TAG,
                "existing channel importance is below DEFAULT; deleting and recreating channel id=$PUSH_CHANNEL_ID",
            )
            // createNotificationChannel cannot raise the importance of an existing channel, so the
            // old one is removed first.
            manager.deleteNotificationChannel(PUSH_CHANNEL_ID)
        }

        val channel = NotificationChannel(
            PUSH_CHANNEL_ID,
            "Notificaciones de Quatetra",
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = "Avisos y notificaciones del coro"
        manager.createNotificationChannel(channel)
        // Logs the importance read back after creation, which may differ from the requested HIGH.
        Log.d(
            TAG,
            "createNotificationChannel called id=$PUSH_CHANNEL_ID requestedImportance=" +
                "${NotificationManager.IMPORTANCE_HIGH} currentImportance=" +
                "${manager.getNotificationChannel(PUSH_CHANNEL_ID)?.importance}",
        )
    }

    fun pushChannelImportance(manager: NotificationManager): Int {
        // Returns -1 when the channel does not exist.
        return manager.getNotificationChannel(PUSH_CHANNEL_ID)?.importance ?: -1
    }
}
