/*
 * Handles Firebase Cloud Messaging callbacks. A rotated token goes to PushRegistrar, and each
 * incoming message becomes a high-priority notification that opens MainActivity, sometimes
 * carrying an order code, and then triggers a background sync. The builder targets the channel
 * named by the fcm_channel_id resource, so onMessageReceived calls ensureChannel before anything
 * is posted.
 */
package com.melrorio.carrier.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.melrorio.carrier.MainActivity
import com.melrorio.carrier.R
import com.melrorio.carrier.work.SyncWorker
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CarrierMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        PushRegistrar(applicationContext).onTokenRefreshed(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        ensureChannel(this)
        // Text from the notification payload wins over the data keys. The fixed strings cover
        // data-only messages that have neither.
        val title = message.notification?.title ?: message.data["title"] ?: "New delivery"
        val body = message.notification?.body ?: message.data["body"] ?: "You have a new order to handle."
        // Either data key may carry the order. When both are missing, orderCode is null, no extra
        // is added, and null.hashCode() gives request code 0, so every such notification shares
        // one PendingIntent.
        val orderCode = message.data["orderCode"] ?: message.data["code"]

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // With these flags, a MainActivity already on top receives the intent through
            // onNewIntent instead of a second instance being stacked.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (orderCode != null) putExtra(EXTRA_ORDER_CODE, orderCode)
        }
        // The request code follows the order code, so each order's notification keeps its own
        // PendingIntent and opens that order; FLAG_UPDATE_CURRENT refreshes a repeat for the same order.
        val pending = PendingIntent.getActivity(
            this, orderCode.hashCode(), launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(this, getString(R.string.fcm_channel_id))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        val mgr = getSystemService(NotificationManager::class.java)
        // A redelivered message has the same id and so replaces its notification. Without an id,
        // the current time cut to Int stands in as the notification id.
        mgr?.notify(message.messageId?.hashCode() ?: System.currentTimeMillis().toInt(), notification)

        // Schedule a sync.
        SyncWorker.enqueue(applicationContext)
    }

    companion object {
        const val EXTRA_ORDER_CODE = "order_code"

        fun ensureChannel(context: Context) {
            val mgr = ContextCompat.getSystemService(context, NotificationManager::class.java) ?: return
            val channelId = context.getString(R.string.fcm_channel_id)
            // The channel is created only when it is missing, so a later change to the name
            // resource leaves an existing channel as it was.
            if (mgr.getNotificationChannel(channelId) == null) {
                mgr.createNotificationChannel(
                    NotificationChannel(
                        channelId,
                        context.getString(R.string.fcm_channel_name),
                        NotificationManager.IMPORTANCE_HIGH,
                    ),
                )
            }
        }
    }
}
