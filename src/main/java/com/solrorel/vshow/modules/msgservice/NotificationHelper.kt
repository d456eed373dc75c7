/*
 * Posts chat-message notifications on the "receiverMessage" channel, keyed by sender uid, and
 * records each posted message so it can be cancelled later. init must run first, because it sets
 * the lateinit manager and, on Android O and above, creates the high-importance channel that the
 * builder names. showNotifyCation checks the user preference, optionally loads an avatar bitmap,
 * then replaces any earlier notification for the same uid and records the message.
 * cancelNotification and clearNotification read that same list under the object's lock.
 */
package com.solrorel.vshow.modules.msgservice

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.solrorel.vshow.R
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.model.Message
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.util.AsyncTaskUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PermissionUtil

object NotificationHelper {

    /**
     * Posted messages, guarded by synchronized(this); each show first drops entries with the same
     * uid before adding, so one sender's entries do not pile up here.
     */
    private var notifications = ArrayList<Message>()

    /**
     * Set by init; any call before init throws UninitializedPropertyAccessException.
     */
    private lateinit var notificationManager: NotificationManagerCompat

    fun init(application: Application) {
        notificationManager = NotificationManagerCompat.from(application)
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "receiverMessage",
                application.getString(R.string.message),
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    fun showNotifyCation(context: Context, message: Message, largeIcon: String?) {
        // With the user setting off, nothing is posted or recorded.
        if (!PreferencesManager.messageNotice) {
            return
        }

        // The permission request is not awaited; the notification is still built and posted below.
        if (!notificationManager.areNotificationsEnabled()) {
            PermissionUtil.requestEnableNotifications { }
        }

        // Shared by the image and no-image paths so both build the same notification. The uid
        // serves as the notification id and as the PendingIntent request code, so each sender gets
        // one replaceable notification and its own intent, whose extras FLAG_UPDATE_CURRENT
        // refreshes.
        val showNotification: (Bitmap?) -> Unit = { bitmap ->
            cancelNotification(message.message!!.uid)

            val intent = Intent(context, ChatActivity::class.java)
                .putExtra("uid", message.message!!.uid)
                .putExtra("avatar", message.message!!.avatar)
                .putExtra("nickname", message.message!!.nickname)

            val builder = NotificationCompat.Builder(context, "receiverMessage")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        message.message!!.uid,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message.getSummary())
                .setAutoCancel(true)
                .apply {
                    // The large icon is set only when a bitmap was actually obtained.
                    bitmap?.let {
                        setLargeIcon(it)
                    }
                }
                .build()
            builder.flags = builder.flags or Notification.FLAG_AUTO_CANCEL
            AsyncTaskUtil.executeMainIntensiveTask {
                // Posting with the same uid id replaces the notification cancelled above.
                notificationManager.notify(message.message!!.uid, builder)
            }
            synchronized(this) {
                // Recorded so cancelNotification and clearNotification can find this uid later.
                notifications.add(message)
            }
        }

        // With no icon URL the notification is shown at once; otherwise it is shown from the
        // loader's callback, which may pass a null bitmap.
        if (largeIcon != null) {
            ImageLoader.loadImage(context, largeIcon) { bitmap ->
                showNotification(bitmap)
            }
        } else showNotification(null)

    }

    /**
     * Removes every recorded message for this uid and cancels the notification with that id once
     * per removed entry.
     */
    fun cancelNotification(uid: Int) {
        synchronized(this) {
            val messages = notifications.filter { it.message!!.uid == uid }
            notifications.removeAll(messages)
            messages.forEach {
                notificationManager.cancel(it.message!!.uid)
            }
        }
    }

    /**
     * Cancels the notification of every recorded message while holding the same lock as show and
     * cancel.
     */
    fun clearNotification() {
        synchronized(this) {
            notifications.forEach {
                notificationManager.cancel(it.message!!.uid)
            }
        }
    }

}
