/*
 * Decides when the app may open the video call screen and keeps process-wide state about the
 * current call. Each entry point (speed dating, outgoing call, restoring a call) runs its own
 * chain of asynchronous checks: login device status, permissions and a server request. It then
 * sets the working, minimized and callToUid flags and starts AVChatActivity with an "action"
 * extra. The actions are 1 for speed dating, 2 for a call, 7 for a restore and 4 for bringing the
 * screen to front. reset clears the flags when a session ends. Lifecycle callbacks registered by
 * init track foreground and background so a call that was on screen is brought back when the app
 * returns; init must run first.
 */
package com.solrorel.vshow.modules.avchat

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.ChatTo
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.pub.RequestPermissionsActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.AlertDialog
import org.json.JSONObject

object AVChatManager {
    /**
     * True from the moment a call or speed dating screen is launched until reset; checkCall and
     * checkRestore refuse new sessions while it is set.
     */
    private var working = false

    /**
     * When true, returning from background does not pull the call screen to front, so a minimized
     * call stays in its floating window.
     */
    private var minimized: Boolean = false

    /**
     * Every assignment notifies the floating window, including the clearing done in reset.
     */
    var floatingWindowAvatar: String = ""
        set(avatar) {
            field = avatar
            AVChatMinimizedFloatingWindow.onDataChanged()
        }

    /**
     * Uid of the peer of the current call, 0 when none; checkCall compares against it so calling
     * the same person again brings the existing call forward instead of failing.
     */
    private var callToUid = 0

    /**
     * Set while a server check is in flight and cleared in its response handler, so a second call
     * or restore in the meantime is refused.
     */
    private var checkingCall: Boolean = false
    private var speedDatingMode: Boolean = false

    /**
     * Recorded in onActivityCreated and set back to 0 in onActivityDestroyed, so 0 means no such
     * activity exists.
     */
    private var mainTaskId: Int = 0
    private var avChatTaskId: Int = 0
    private var activityManager: ActivityManager? = null

    /**
     * True while the app is in foreground: set on the first resume and cleared when the
     * started-activity count drops to 0.
     */
    private var resume: Boolean = false
    fun init(application: Application) {
        val ctx = application
        activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        registerActivityLifecycleCallbacks(application)

        AVChatMinimizedFloatingWindow.init(application)
        // The call screen and permission screen are excluded from showing the minimized floating
        // window.
        AVChatMinimizedFloatingWindow.ignoreActivity(AVChatActivity::class.java, RequestPermissionsActivity::class.java)
    }

    /**
     * When a session already runs, a speed dating session is brought back to front and a normal
     * call shows an error toast. Otherwise device status 0 proceeds to permissions, -1 shows the
     * receive-only dialog, and any other status does nothing.
     */
    fun startSpeedDating(activity: Activity) {
        if (working) {
            if (speedDatingMode) {
                moveToFrontTask(activity)
            } else {
                ToastUtils.showToast(R.string.start_speed_dating_err_hint)
            }
            return
        }

        UserHelper.getLoginDeviceStatus(activity) { loginDeviceStatus ->
            when (loginDeviceStatus) {
                0 -> {
                    requestAVChatPermissions { granted ->
                        if (granted) {
                            speedDatingMode = true
                            working = true
                            minimized = false
                            activity.startActivity(Intent(activity, AVChatActivity::class.java)
                                    .putExtra("action", 1))
                        }
                    }
                }
                -1 -> AlertDialog.Builder(activity).setTitle(R.string.receive_msg_only).setMessage(R.string.receive_msg_only_prompt).setButtonText(R.string.i_know).build().show()
            }
        }

    }


    /**
     * The flow runs identity check, device status, permissions, checkCall, then launch. callback
     * gets true only when the screen is launched. A failed identity check returns without invoking
     * callback at all; every other exit reports false.
     */
    fun call(activity: Activity, toUid: Int, isFromSpeedDating: Boolean = false, createdFrom: String = "", callback: (Boolean) -> Unit = {}) {
        UserHelper.checkIdentity(activity) {
            if (!it) {
                return@checkIdentity
            }

            // A tracking event is sent only for userGender 1.
            if (PreferencesManager.userGender == 1) {
                ChannelLibrary.trackingEvent("maleCallClick")
            }
            UserHelper.getLoginDeviceStatus(activity) { loginDeviceStatus ->
                when (loginDeviceStatus) {
                    0 -> {
                        requestAVChatPermissions { granted ->
                            if (granted) {
                                checkCall(activity, toUid, isFromSpeedDating, { roomId, retryTime ->
                                    if (roomId != 0) {
                                        working = true
                                        minimized = false
                                        callToUid = toUid
                                        activity.startActivity(Intent(activity, AVChatActivity::class.java)
                                                .putExtra("action", 2)
                                                .putExtra("toUid", toUid)
                                                .putExtra("roomId", roomId)
                                                .putExtra("retryTime", retryTime)
                                                .putExtra("isFromSpeedDating", isFromSpeedDating)
                                                .putExtra("createdFrom", createdFrom))
                                        callback.invoke(true)
                                    } else {
                                        callback.invoke(false)
                                    }
                                })
                            } else {
                                callback.invoke(false)
                            }
                        }
                    }
                    -1 -> {
                        // Here false is reported only once the user presses the dialog button.
                        AlertDialog.Builder(activity).setTitle(R.string.receive_msg_only).setMessage(R.string.receive_msg_only_prompt).setButtonText(R.string.i_know).setListener { _, _ -> callback.invoke(false) }.build().show()
                    }
                    else -> callback.invoke(false)
                }
            }
        }
    }

    /**
     * Skips the identity and device status checks used by call and asks the server with
     * checkRestore before launching with action 7.
     */
    fun restoreCall(activity: Activity, roomId: Int, toUid: Int, answer: Int) {
        requestAVChatPermissions { granted ->
            if (granted) {
                checkRestore(roomId, toUid, answer) { granted2 ->
                    if (granted2) {
                        working = true
                        callToUid = toUid
                        minimized = false
                        activity.startActivity(Intent(activity, AVChatActivity::class.java)
                                .putExtra("action", 7)
                                .putExtra("roomId", roomId)
                                .putExtra("toUid", toUid)
                                .putExtra("answer", answer))
                    }
                }
            }
        }
    }

    fun moveToFrontTask(activity: Activity) {
        // Does nothing when no session is active, because AVChatActivity would have nothing to
        // show.
        if (working) {
            activity.startActivity(Intent(activity, AVChatActivity::class.java)
                    .putExtra("action", 4))
        }
    }

    fun working(): Boolean = working

    fun cleanChatToUid() {
        callToUid = 0
    }

    /**
     * Before clearing, if a session had been active, it nudges the user about permissions using
     * counters stored in preferences. For battery optimization, counter 0 triggers a request and
     * stores 1, counter 1 stores 2, and from 2 on nothing happens. For notifications, the request
     * is made only when the counter is 1, so it comes on the second qualifying reset; the counter
     * stops growing at 3.
     */
    fun reset() {
        if (speedDatingMode || working || callToUid != 0) {
            if (!PermissionUtil.isIgnoreBatteryOptimizations()) {
                val v = PreferencesManager.otherSharedPreferences.getInt("ignore_battery_optimizations", 0)
                if (v == 0) {
                    PermissionUtil.requestIgnoreBatteryOptimizations { }
                }
                if (v <= 1) {
                    PreferencesManager.otherSharedPreferences.edit().putInt("ignore_battery_optimizations", v + 1).apply()
                }
            }

            if (!PermissionUtil.isNotificationsEnabled()) {
                val v = PreferencesManager.otherSharedPreferences.getInt("enable_notifications", 0)
                if (v == 1) {
                    PermissionUtil.requestEnableNotifications { }
                }
                if (v <= 2) {
                    PreferencesManager.otherSharedPreferences.edit().putInt("enable_notifications", v + 1).apply()
                }
            }
        }

        speedDatingMode = false
        working = false
        minimized = false
        callToUid = 0
        // Assigning the avatar also refreshes the floating window through its setter.
        floatingWindowAvatar = ""
    }

    fun setMinimized(minimized: Boolean) {
        this.minimized = minimized
    }

    fun isMinimized(): Boolean = minimized

    fun getMainTaskId(): Int = mainTaskId

    fun handleIncomingTelegram(chatTo: ChatTo) {
        // The flags change on the UI thread of the visible activity; when none is showing, nothing
        // is updated. speedDatingMode is left unchanged.
        ActivityList.currentShowingActivity?.runOnUiThread {
            working = true
            minimized = false
            callToUid = chatTo.uid
        }
    }

    /**
     * The new listener is told the current foreground state at once and then on each change.
     */
    fun setOnResumeListener(listener: ((Boolean) -> Unit)?) {
        onResumeListener = listener
        listener?.invoke(resume)
    }

    private var onResumeListener: ((Boolean) -> Unit)? = null

    fun requestAVChatPermissions(callback: (Boolean) -> Unit) {
        PermissionUtil.requestPermissions(R.string.start_speed_dating_permission_denied_hint, ActivityPermissionRequest.START_VIDEO) { granted ->
            callback(granted)
        }
    }

    fun hasAVChatPermissions(): Boolean {
        return PermissionUtil.hasPermissions(*ActivityPermissionRequest.START_VIDEO)
    }

    /**
     * Title of a recharge dialog that the next resumed screen other than the call screen shows
     * (RootActivity then clears it); null when none is pending.
     */
    var showResumeRechargeDialogTitle: String? = null

    private fun registerActivityLifecycleCallbacks(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
                if (activity is MainActivity) {
                    mainTaskId = activity.taskId
                } else if (activity is AVChatActivity) {
                    avChatTaskId = activity.taskId
                }
            }

            override fun onActivityStarted(activity: Activity) {
                currentShowingActivity = activity
                // Coming back from background while a call was on screen: bring the call back to front
                if (aCount++ == 0) {
                    if (avChatActivityShowingWithBeforeToBackground && currentShowingActivity !is AVChatActivity && !minimized) {
                        moveToFrontTask(activity)
                    }
                }
                // Cleared on every start, so only the first start after returning acts on it.
                avChatActivityShowingWithBeforeToBackground = false
            }

            override fun onActivityResumed(activity: Activity) {
                // Only the change from background to foreground is reported, not every resume.
                if (!resume) {
                    resume = true
                    onResumeListener?.invoke(resume)
                }
            }

            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivityStopped(activity: Activity) {
                // When the count reaches 0 the app has gone to background, and the flag records
                // whether the call screen was the last one shown.
                if (--aCount == 0) {
                    avChatActivityShowingWithBeforeToBackground = currentShowingActivity is AVChatActivity
                }

                if (aCount == 0 && AVChatManager.resume) {
                    AVChatManager.resume = false
                    onResumeListener?.invoke(resume)
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {
                if (activity is MainActivity) {
                    mainTaskId = 0
                } else if (activity is AVChatActivity) {
                    avChatTaskId = 0
                }
            }

            // Counters live inside the callback object, so only these callbacks read or change
            // them.
            private var aCount: Int = 0
            private var currentShowingActivity: Activity? = null
            private var avChatActivityShowingWithBeforeToBackground = false
        })
    }

    /**
     * Refuses at once while a session is active or another check is pending. It sends new=0 with
     * the room id and answer, and reports true only for ErrorCode.NO_ERROR.
     */
    private fun checkRestore(roomId: Int, toUid: Int, answer: Int, clickCallback: ((Boolean) -> Unit)) {
        if (working || checkingCall) {
            clickCallback.invoke(false)
            return
        }
        checkingCall = true
        Requester.post("coin/chat-in", "checkCall")
                .addParam("type", "video")
                .addParam("to_uid", toUid)
                .addParam("new", 0)
                .addParam("room_id", roomId)
                .addParam("answer", answer)
                .addParam("t", System.currentTimeMillis())
                .start<BaseResponseEntity> { callback ->
                    clickCallback(callback.requestErrorCode == ErrorCode.NO_ERROR)
                    checkingCall = false
                }
    }

    /**
     * Guards run in order: invalid uid, calling oneself, a pending check, then an active session.
     * Each rejection reports room id 0 and retry time 0.
     */
    private fun checkCall(activity: Activity, toUid: Int, isFromSpeedDating: Boolean, clickCallback: ((Int, Long) -> Unit)) {
        if (toUid <= 0) {
            ToastUtils.showToast(R.string.parameter_error)
            clickCallback.invoke(0, 0)
            return
        }
        if (toUid == PreferencesManager.uid) {
            ToastUtils.showToast(R.string.can_not_call_myself)
            clickCallback.invoke(0, 0)
            return
        }

        if (checkingCall) {
            ToastUtils.showToast(R.string.call_err_hint3)
            clickCallback.invoke(0, 0)
            return
        }

        if (working) {
            // During a normal call, only calling the same peer brings it to front. In speed dating
            // mode, a call is allowed only when started from AVChatActivity itself.
            if (!speedDatingMode) {
                if (toUid == callToUid) {
                    moveToFrontTask(activity)
                } else {
                    ToastUtils.showToast(R.string.call_err_hint2)
                }
                clickCallback.invoke(0, 0)
                return
            } else {
                if (activity !is AVChatActivity) {
                    ToastUtils.showToast(R.string.call_err_hint1)
                    clickCallback.invoke(0, 0)
                    return
                }
            }

        }


        checkingCall = true
        Requester.post("coin/chat-to", "checkCall")
                .addParam("type", "video")
                .addParam("to_uid", toUid)
                .addParam("new", 1)
                .addParam("is_dating", if (isFromSpeedDating) 1 else 0)
                .start<BaseResponseEntity> { callback ->
                    if (callback.requestErrorCode == ErrorCode.NO_ERROR) {
                        val data = JSONObject(callback.value)
                        // A missing room_id falls back to toUid, which is above 0 here, so a
                        // successful response always yields a nonzero room id. A missing
                        // retry_mtime gives 0.
                        clickCallback.invoke(data.optInt("room_id", toUid), data.optLong("retry_mtime", 0))
                    } else {
                        clickCallback.invoke(0, 0)
                    }
                    // Cleared after the callback runs, so code inside clickCallback still sees a
                    // check in flight.
                    checkingCall = false
                }
    }
}
