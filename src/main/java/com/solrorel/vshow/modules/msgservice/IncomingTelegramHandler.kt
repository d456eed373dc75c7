/*
 * Tracks a single incoming call from push messages and drives its ringing, notification and call
 * screen. handleIncomingTelegram takes the raw messages, records the caller in callerId, launches
 * AVChatActivity and arms a timeout from the message's remaining time. answer, notAnswer,
 * onHangUp, answerCallFailed and targetReceivedIncomingTelegram are called as the call moves on.
 * All of them share the object's ids and one Handler, whose delayed messages carry the timeout,
 * the 800 ms delayed ring-and-notify step and the 6 s clearing of rejectId. init must run first,
 * since it sets the lateinit service and system managers that the rest use.
 */
package com.solrorel.vshow.modules.msgservice

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.solrorel.vshow.R
import com.solrorel.vshow.model.ChatTo
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.JSONUtil

import org.json.JSONObject

object IncomingTelegramHandler {
    /**
     * Waveform timings in ms, starting with an off period: wait 800, vibrate 1000, wait 800,
     * vibrate 1000. vibrate() repeats it from index 0 until stopRing cancels the vibrator.
     */
    private val vibratorPattern = longArrayOf(800, 1000, 800, 1000)
    private const val MSG_WHAT_RESET_REJECT_ID = 200
    private const val MSG_WHAT_INCOMING_TIMEOUT = 201
    private const val MSG_WHAT_NOTIFY = 203

    private lateinit var context: MsgService
    private lateinit var vibrator: Vibrator
    private lateinit var audioManager: AudioManager
    private lateinit var keyguardManager: KeyguardManager
    private lateinit var powerManager: PowerManager

    /**
     * Uid of the current incoming caller; 0 means no call is pending, and most callbacks act only
     * when their uid matches it.
     */
    private var callerId = 0
    /**
     * Set to the caller's uid once the call is answered. While it is nonzero, new chat_to messages
     * are ignored, and notify() and the avatar callback skip when it equals callerId.
     */
    private var chattingId = 0
    /**
     * Uid whose call was just rejected or timed out; for 6 s afterwards, chat_to messages from it
     * with data.new == 0 are dropped.
     */
    private var rejectId = 0
    /**
     * Set when the other side confirms it got the call; until then each repeated chat_to
     * relaunches AVChatActivity.
     */
    private var targetIsReceivedIncomingTelegram = false

    private var appIsBackground = false

    /**
     * Nonzero values silence the ringtone or the vibration only while the app is in the
     * foreground; appIsBackground overrides them.
     */
    private var fgMuteRing = 0
    private var fgMuteVibrate = 0

    private var ringtone: Ringtone? = null

    private val handler = Handler { msg ->
        when (msg.what) {
            // The ring time ran out, or ignoreIncoming forced it. The activity is told with action
            // 5, then the call is closed as not answered, which also starts the rejectId window.
            MSG_WHAT_INCOMING_TIMEOUT -> {
                context.startActivity(Intent(context, AVChatActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("action", 5)
                    .putExtra("uid", callerId))
                notAnswer(callerId)
            }
            MSG_WHAT_RESET_REJECT_ID -> {
                rejectId = 0
            }
            MSG_WHAT_NOTIFY -> {
                notify(msg.obj as ChatTo)
            }
        }
        true
    }


    /**
     * Must run before any other method here, because every other path reads the lateinit fields
     * set here. On Android O and later it also creates the high-importance incomingTelegram
     * channel that the call notification is posted on.
     */
    fun init(context: MsgService) {
        this.context = context
        keyguardManager = context.getSystemService(Service.KEYGUARD_SERVICE) as KeyguardManager
        powerManager = context.getSystemService(Service.POWER_SERVICE) as PowerManager
        vibrator = context.getSystemService(Service.VIBRATOR_SERVICE) as Vibrator
        audioManager = context.getSystemService(Service.AUDIO_SERVICE) as AudioManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = NotificationManagerCompat.from(context)
            val channel = NotificationChannel("incomingTelegram",
                context.getString(R.string.notification_channel_name_incoming_call),
                NotificationManager.IMPORTANCE_HIGH)
            manager.createNotificationChannel(channel)
        }
    }

    fun setAppBackgroundStatus(background: Boolean) {
        appIsBackground = background
    }

    fun updateParams(fgMuteRing: Int, fgMuteVibrate: Int) {
        this.fgMuteRing = fgMuteRing
        this.fgMuteVibrate = fgMuteVibrate
    }

    fun handleIncomingTelegram(type: String, msg: String) {
        // A cancel only counts for the current caller. It tells the activity with action 6 and
        // closes the call through notAnswer, so rejectId then suppresses stale chat_to copies.
        if ("chat_cancel" == type) {
            val json = JSONObject(msg)
            val uid = json.optInt("uid", 0)
            if (uid == callerId) {
                context.startActivity(Intent(context, AVChatActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("action", 6)
                    .putExtra("uid", callerId)
                    .putExtra("time", SystemClock.elapsedRealtime()))
                notAnswer(uid)
            }
        } else if ("chat_to" == type) {
            // Each check below drops the message: a call is already in progress, another caller is
            // ringing, it is an old copy from the uid just rejected, or no ring time is left.
            if (chattingId != 0) {
                return
            }
            val chatTo = JSONUtil.fromJSON(msg, ChatTo::class.java)
            if (callerId != 0) {//已有来电
                if (chatTo.uid != callerId) {//是当前来电者
                    return
                }
            }
            if (chatTo.uid == rejectId && chatTo.data.new == 0) return  //拒接状态且该条消息时老消息
            if (chatTo.data.mtime <= 0) return  //剩余时长为0
            // A valid chat_to ends any reject window early, even for the rejected uid when
            // data.new is nonzero.
            handler.removeMessages(MSG_WHAT_RESET_REJECT_ID)
            rejectId = 0
            // Only the first chat_to of a call wakes the screen and schedules ringing; repeats
            // from the same caller just refresh the activity and the timeout.
            if (callerId == 0) { // new incoming
                callerId = chatTo.uid
                if (keyguardManager.isKeyguardLocked) {
                    val wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or
                            PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        javaClass.simpleName)
                    wakeLock.acquire(10000)
                    wakeLock.release()
                }
                handler.removeMessages(MSG_WHAT_NOTIFY)
                // Ringing and the notification start 800 ms later through MSG_WHAT_NOTIFY;
                // cancelNotify removes this message if the call ends or is answered first.
                handler.sendMessageDelayed(handler.obtainMessage(MSG_WHAT_NOTIFY, chatTo), 800)
                targetIsReceivedIncomingTelegram = false
            }
            if (!targetIsReceivedIncomingTelegram) {// The target has not received incoming calling
                context.startActivity(Intent(context, AVChatActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("action", 3)
                    .putExtra("data", msg)
                    .putExtra("time", SystemClock.elapsedRealtime()))
            }
            handler.removeMessages(MSG_WHAT_INCOMING_TIMEOUT)
            // The timeout restarts from the newest message's mtime. For example, a repeat with
            // mtime 20000 fires MSG_WHAT_INCOMING_TIMEOUT 20 s after that repeat arrives, not 20 s
            // after the first message.
            handler.sendEmptyMessageDelayed(MSG_WHAT_INCOMING_TIMEOUT, chatTo.data.mtime)
        }
    }

    /**
     * Closes the current call without answering. It silences the call, clears both ids and keeps
     * the uid in rejectId, with a reset queued 6000 ms later; a uid other than callerId is
     * ignored.
     */
    fun notAnswer(uid: Int) {
        if (uid == callerId) {
            cancelNotify()
            rejectId = uid
            callerId = 0
            chattingId = 0
            handler.removeMessages(MSG_WHAT_INCOMING_TIMEOUT)
            handler.removeMessages(MSG_WHAT_RESET_REJECT_ID)
            handler.sendEmptyMessageDelayed(MSG_WHAT_RESET_REJECT_ID, 6000)
        }
    }

    /**
     * Unlike notAnswer, this clears rejectId at once and leaves the notification and ringing
     * untouched, so later chat_to messages from the same uid are accepted straight away.
     */
    fun onHangUp(uid: Int) {
        if (uid == callerId) {
            handler.removeMessages(MSG_WHAT_INCOMING_TIMEOUT)
            handler.removeMessages(MSG_WHAT_RESET_REJECT_ID)
            chattingId = 0
            callerId = 0
            rejectId = 0
        }
    }

    /**
     * Fires the timeout message right away instead of waiting, so the call ends exactly as a
     * timed-out one would.
     */
    fun ignoreIncoming() {
        if (callerId != 0) {
            handler.removeMessages(MSG_WHAT_INCOMING_TIMEOUT)
            handler.sendEmptyMessage(MSG_WHAT_INCOMING_TIMEOUT)
        }
    }

    /**
     * Keeps callerId and sets chattingId to the same uid; that equality is what makes notify() and
     * a pending avatar callback do nothing.
     */
    fun answer(uid: Int) {
        if (uid == callerId) {
            handler.removeMessages(MSG_WHAT_INCOMING_TIMEOUT)
            handler.removeMessages(MSG_WHAT_RESET_REJECT_ID)
            cancelNotify()
            chattingId = uid
        }
    }

    /**
     * Clears both ids and silences the call without setting rejectId, so the same caller can ring
     * again at once.
     */
    fun answerCallFailed(uid: Int) {
        if (uid == callerId) {
            callerId = 0
            chattingId = 0
            cancelNotify()
        }
    }

    /**
     * In speed dating mode the ring and notification stop as soon as the other side confirms
     * receipt; otherwise they go on until the call is answered or ends.
     */
    fun targetReceivedIncomingTelegram(uid: Int, speedDatingMode: Boolean) {
        if (uid == callerId) {
            targetIsReceivedIncomingTelegram = true
            if (speedDatingMode) {
                cancelNotify()
            }
        }
    }

    /**
     * Also removes a queued notify step, so a call closed within the first 800 ms never starts
     * ringing.
     */
    private fun cancelNotify() {
        handler.removeMessages(MSG_WHAT_NOTIFY)
        stopRing()
        cancelIncomingTelegramNotification()
    }

    /**
     * chattingId equal to callerId means the call was answered, so nothing is shown.
     */
    internal fun notify(chatTo: ChatTo) {
        if (chattingId != callerId) {
            showIncomingTelegramNotification(chatTo)
            ring()
        }
    }

    private fun ring() {
        // Silent mode and any unlisted ringer mode do nothing, and vibrate mode only vibrates.
        // Normal mode vibrates and also plays the default ringtone, unless the app is in the
        // foreground with fgMuteRing set.
        when (audioManager.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> {
            }
            AudioManager.RINGER_MODE_VIBRATE -> vibrate()
            AudioManager.RINGER_MODE_NORMAL -> {
                vibrate()
                if (appIsBackground || fgMuteRing == 0) {
                    ringtone = RingtoneManager.getRingtone(context,
                        RingtoneManager.getActualDefaultRingtoneUri(context,
                            RingtoneManager.TYPE_RINGTONE))
                    ringtone!!.play()
                }
            }
            else -> {
            }
        }
    }

    private fun vibrate() {
        if (appIsBackground || fgMuteVibrate == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole pattern until vibrator.cancel() in stopRing.
                vibrator.vibrate(VibrationEffect.createWaveform(vibratorPattern, 0))
            } else {
                vibrator.vibrate(vibratorPattern, 0)
            }
        }
    }

    private fun stopRing() {
        vibrator.cancel()
        if (ringtone != null) {
            ringtone!!.stop()
            ringtone = null
        }
    }

    private fun showIncomingTelegramNotification(chatTo: ChatTo) {
        // The old notification is removed first. The new one is posted only after the avatar has
        // loaded, and is skipped if the call was answered or cleared while loading.
        cancelIncomingTelegramNotification()
        val content = context.getString(R.string._incoming_call_notification_content,
            chatTo.data.nickname)
        ImageLoader.loadImage(context, chatTo.data.avatar) { bitmap ->
            if (chattingId == callerId) {
                return@loadImage
            }
            val data = JSONUtil.toJSON(chatTo)
            val intent = Intent(context, AVChatActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("action", 3)
                .putExtra("data", data)
                .putExtra("time", SystemClock.elapsedRealtime())
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its
            // extras with this call's data.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val builder = NotificationCompat.Builder(context, "incomingTelegram")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(content)
                .setFullScreenIntent(pendingIntent, true)
            // A failed avatar load gives a null bitmap, and the notification is then shown without
            // a large icon.
            if (bitmap != null) builder.setLargeIcon(bitmap)
            val notification = builder.build()
            notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Posting the notification this way makes MsgService a foreground service, of
                // phone call type on Android Q and later; cancelIncomingTelegramNotification
                // removes it with stopForeground.
                context.startForeground(4982, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            } else {
                context.startForeground(4982, notification)
            }
        }
    }

    private fun cancelIncomingTelegramNotification() {
        // Removes the call notification and also ends the service's foreground state.
        context.stopForeground(true)
    }
}
