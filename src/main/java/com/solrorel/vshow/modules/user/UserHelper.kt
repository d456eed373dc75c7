/*
 * Manages the signed-in user's session. `login` collects device identifiers, posts them with the
 * credentials to "user/login", then saves the returned profile and token through
 * PreferencesManager, switches the database and refreshes the TRTC config. It may also re-upload a
 * remote avatar before handing the LoginModel back. `logout` clears the same stored fields, tells
 * listeners through local broadcasts and MsgCenter, and returns to LoginActivity. Two pieces of
 * shared state live in the object: `tempNewUser`, a one-shot flag read by `getTempNewUser`, and
 * `alertShowClass`, which keeps `handleLoginExpired` from stacking dialogs on one activity.
 */
package com.solrorel.vshow.modules.user

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.db.DBManager
import com.solrorel.vshow.model.LoginModel
import com.solrorel.vshow.model.TRTCSDKConfig
import com.solrorel.vshow.modules.beforelogin.LoginActivity
import com.solrorel.vshow.modules.beforelogin.LoginDialog
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.msgservice.NotificationHelper
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.AsyncTaskUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.widgets.AlertDialog
import com.solrorel.vshow.widgets.PopLoading
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

object UserHelper {
    /**
     * Status codes passed to `getLoginDeviceStatus`'s callback. Primary (0) means this device's
     * stored login device id matches the server's, or the server reported no multi-login info.
     * Auxiliary (-1) means the ids differ. Unknown (-2) means the request failed.
     */
    const val LOGIN_DEVICE_STATUS_PRIMARY = 0
    const val LOGIN_DEVICE_STATUS_AUXILIARY = -1
    const val LOGIN_DEVICE_STATUS_UNKNOWN = -2

    /**
     * The callback receives the LoginModel on both success and error, so callers must check
     * `requestErrorCode` themselves. Each result branch below dismisses the loading popup before
     * invoking the callback.
     */
    fun login(
        activity: Activity,
        type: String,
        extToken: String,
        phone: String?,
        loginPwd: String?,
        extSecret: String?,
        extUserId: String?,
        callback: (LoginModel) -> Unit
    ) {
        PopLoading.show(activity)
        // Blanks the global `_uid` and `token` request parameters before logging in.
        // `saveLoginInfo` sets them again from the stored values once the server answers
        // successfully.
        VShowApplication.instance.updateRequesterGlobalParam("_uid", "")
        VShowApplication.instance.updateRequesterGlobalParam("token", "")

        // Kept as a local function so it can run either immediately or from the permission-grant
        // callback further down.
        fun innerLogin() {
            ChannelLibrary.initTracking(false)
            // Device id and OAID are fetched asynchronously and nested, so both are available
            // before the request is built. The device id is also saved as the login device id,
            // which `getLoginDeviceStatus` later compares against the server's.
            ChannelLibrary.getDeviceId { deviceId ->
                ChannelLibrary.getOAID { oaid ->
                    val deviceInfo = JSONObject()
                    deviceInfo.put("device_id", deviceId)
                    // Joins brand and model with a space. For example, brand "acme" and model "X1"
                    // give "acme X1".
                    deviceInfo.put("device_name", Build.BRAND + " " + Build.MODEL)
                    deviceInfo.put("android_id", ChannelLibrary.androidId)
                    deviceInfo.put("oaid", oaid)
                    post(activity, "user/login")
                        .addParam("type", type)
                        .addParam("ext_token", extToken)
                        .addParam("phone", phone)
                        .addParam("login_pwd", loginPwd)
                        .addParam("ext_secret", extSecret)
                        .addParam("ext_user_id", extUserId)
                        .addHeader("x-device-info", deviceInfo)
                        .start(LoginModel::class.java) {
                            // `saveLoginInfo` must run first: `refreshConfig` reads
                            // `PreferencesManager.uid`, which is only set there.
                            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                saveLoginInfo(activity, it, deviceId)
                                // Each uid gets its own database, so the switch happens right
                                // after the new uid is stored.
                                DBManager.getInstance(activity).switchDatabase(it.uid)
                                refreshConfig()
                                // A non-zero `isNew` marks a freshly registered account. It raises
                                // the one-shot `tempNewUser` flag and records registration
                                // tracking events.
                                if (it.isNew != 0) {
                                    tempNewUser = true
                                    ChannelLibrary.trackingUserRegister(it.uid, it.nickname)
                                    ChannelLibrary.trackingEvent("注册(总)")
                                    // The event label is built from a fixed prefix, a display name
                                    // chosen by `type`, and a closing ')'. Types not listed fall
                                    // to the `else` label.
                                    ChannelLibrary.trackingEvent(
                                        "注册(" + when (type) {
                                            "wx" -> {
                                                "微信"
                                            }
                                            "qq" -> {
                                                "QQ"
                                            }
                                            "phone" -> {
                                                "手机号"
                                            }
                                            "google" -> {
                                                "Google"
                                            }
                                            "line" -> {
                                                "LINE"
                                            }
                                            "facebook" -> {
                                                "Facebook"
                                            }
                                            "twitter" -> {
                                                "Twitter"
                                            }
                                            else -> {
                                                "未知"
                                            }
                                        } + ')'
                                    )
                                }
                                if (it.avatar.startsWith("http", true)) {
                                    ImageLoader.loadImage(activity, it.avatar) { bitmap ->
                                        if (bitmap == null || !PermissionUtil.hasPermissions(*ActivityPermissionRequest.SAVE_PIC)) {
                                            PopLoading.dismiss(activity)
                                            callback(it)
                                        } else {
                                            // The file name is fixed and reused on every login.
                                            // Both upload callbacks delete the file when they
                                            // finish.
                                            val file = File(FileDirs.cacheDir, "temp_avatar.png")
                                            val fileOutputStream = FileOutputStream(file)
                                            // Quality 100 is passed, but PNG is lossless, so
                                            // Android ignores the quality value for this format.
                                            bitmap.compress(
                                                Bitmap.CompressFormat.PNG,
                                                100,
                                                fileOutputStream
                                            )
                                            fileOutputStream.close()
                                            val localMedia = LocalMedia()
                                            localMedia.setPath(file.absolutePath)
                                            localMedia.setWidth(bitmap.width)
                                            localMedia.setHeight(bitmap.height)
                                            localMedia.setDuration(file.lastModified())
                                            // The upload task holds a single-element list, so only
                                            // `files[0]` is examined in the success callback.
                                            UploadTaskManager.getInstance().addTask(
                                                UploadTask2(
                                                    arrayListOf(
                                                        localMedia
                                                    )
                                                ), object : IUploadCallback {
                                                    override fun onSuccess(
                                                        order: Int,
                                                        files: ArrayList<UploadFile>?
                                                    ) {
                                                        file.delete()
                                                        // An empty result or a blank `file_name` is treated
                                                        // like a failed upload: login still completes, just
                                                        // without registering the avatar.
                                                        if (files != null && files.isNotEmpty() && !files[0].file_name.isNullOrEmpty()) {
                                                            // Registers the uploaded name as an avatar. The
                                                            // response argument is not inspected; the name is
                                                            // stored locally and login finishes.
                                                            post(activity, "avatar/create")
                                                                .addParam("avatars", files[0].file_name)
                                                                .start { _ ->
                                                                    PreferencesManager
                                                                        .editUserInfo()
                                                                        .setUserAvatar(files[0].file_name)
                                                                        .apply()
                                                                    PopLoading.dismiss(activity)
                                                                    callback(it)
                                                                }
                                                        } else {
                                                            // Moves to the main dispatcher before dismissing the
                                                            // popup and calling back, since this branch runs
                                                            // inside the upload callback.
                                                            launchWithMainDispatcher(activity) {
                                                                PopLoading.dismiss(activity)
                                                                callback(it)
                                                            }
                                                        }
                                                    }

                                                    // An upload failure still completes login with the
                                                    // original model, so the avatar step never blocks
                                                    // sign-in.
                                                    override fun onFailure(
                                                        order: Int,
                                                        errorCode: Int,
                                                        errorMsg: Int
                                                    ) {
                                                        // Removes the temporary PNG before completing login.
                                                        file.delete()
                                                        launchWithMainDispatcher(activity) {
                                                            PopLoading.dismiss(activity)
                                                            callback(it)
                                                        }
                                                    }
                                                })
                                        }
                                    }
                                } else {
                                    PopLoading.dismiss(activity)
                                    callback(it)
                                }
                            } else {
                                // Error path: the model carries the failing `requestErrorCode` for
                                // the caller to inspect.
                                PopLoading.dismiss(activity)
                                callback(it)
                            }
                        }
                }
            }
        }

        // READ_PHONE_STATE is needed unless the channel is "google" on Android 10 (Q) or later.
        // For example, the "google" channel on API 29 skips the check, while any other channel on
        // API 33 still checks.
        if (ChannelLibrary.channelId != "google" || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!PermissionUtil.hasPermissions(*ActivityPermissionRequest.READ_PHONE_STATE)) {
                PermissionUtil.requestPermissions(
                    R.string.read_phone_state_permission_denied_hint,
                    ActivityPermissionRequest.READ_PHONE_STATE
                ) {
                    innerLogin()
                }
                // Returning here means `innerLogin` runs only from the grant callback and not a
                // second time.
                return
            }
        }
        innerLogin()
    }

    /**
     * One-shot flag raised by a new-account login or by `setTempLoginUser`, and cleared by the
     * first read.
     */
    private var tempNewUser = false

    fun setTempLoginUser() {
        tempNewUser = true
    }

    fun getTempNewUser(): Boolean {
        // `also` returns the value as it was before clearing: the first call after a registration
        // yields true, and the next yields false.
        return tempNewUser.also {
            tempNewUser = false
        }
    }

    /**
     * Sends `userSoonLogout` first, then waits 800 ms on the main dispatcher so receivers can
     * react before the stored session is wiped.
     */
    fun logout(activity: Activity) {
        LocalBroadcastManager.getInstance(activity)
            .sendBroadcast(Intent("com.solrorel.vshow.action.userSoonLogout"))
        launchWithMainDispatcher(activity) {
            delay(800)
            // Resets every profile field that `saveLoginInfo` writes, except the guest flag, which
            // is left as is.
            PreferencesManager.editUserInfo()
                .setUid(0)
                .setUserToken("")
                .setUserAvatar("")
                .setUserGender(0)
                .setUserNickname("")
                .setUserBirthday("")
                .setUserCountry("")
                .setUserPerfect(0)
                .setUserLoginDeviceId("")
                .apply()
            // After logout this device is reported as not primary, using the same action that
            // `getLoginDeviceStatus` broadcasts.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(
                Intent("com.solrorel.vshow.action.multiLoginStatusChanged")
                    .putExtra("primaryDevice", false)
            )
            VShowApplication.instance.updateRequesterGlobalParam("_uid", null)
            VShowApplication.instance.updateRequesterGlobalParam("token", null)
            // Uses the same action as `saveLoginInfo`; a zero uid with an empty token and device
            // id signals logout to MsgCenter.
            MsgCenter.sendIntent(
                Intent("userLoginLogout").putExtra("uid", 0)
                    .putExtra("token", "").putExtra("deviceId", "")
            )
            // LoginActivity is started first. Then every tracked activity except LoginActivity is
            // finished.
            activity.startActivity(Intent(activity, LoginActivity::class.java))
            ActivityList.finishAllActivitiesWithOut(LoginActivity::class.java)
            LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(Intent("com.solrorel.vshow.action.userLogout"))
            NotificationHelper.clearNotification()
        }
    }

    fun isLogin(): Boolean {
        // A uid of 0 marks the logged-out state, matching `logout`'s `setUid(0)`.
        return PreferencesManager.uid != 0
    }

    /**
     * Requests the listed user-info fields and stores the parsed TRTCSDKConfig only on NO_ERROR. A
     * failed request leaves the previously stored config in place.
     */
    fun refreshConfig() {
        Requester.post("user/info", "refreshConfig")
            .addParam("uid", PreferencesManager.uid)
            .addParam(
                "infos", Apis.getApiUserInfo(
                    "tls_sign", "stream_id", "live_push_prefix", "live_push_suffix", "uid"
                )
            )
            .start(TRTCSDKConfig::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    PreferencesManager.editConfig().setTRTCSDKConfig(it).apply()
                }
            }
    }

    /**
     * Same permission gate and device-info header as `login`, but the request is fire-and-forget,
     * with no callback or result handling.
     */
    fun uploadDeviceInfo(activity: Activity) {
        fun innerUploadDeviceInfo() {
            ChannelLibrary.getDeviceId { deviceId ->
                ChannelLibrary.getOAID {
                    val deviceInfo = JSONObject()
                    deviceInfo.put("device_id", deviceId)
                    deviceInfo.put("device_name", Build.BRAND + " " + Build.MODEL)
                    deviceInfo.put("android_id", ChannelLibrary.androidId)
                    deviceInfo.put("oaid", it)
                    post(activity, "user/set-device-info")
                        .addHeader("x-device-info", deviceInfo)
                        .start()
                }
            }
        }

        if (ChannelLibrary.channelId != "google" || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!PermissionUtil.hasPermissions(*ActivityPermissionRequest.READ_PHONE_STATE)) {
                PermissionUtil.requestPermissions(
                    R.string.read_phone_state_permission_denied_hint,
                    ActivityPermissionRequest.READ_PHONE_STATE
                ) {
                    innerUploadDeviceInfo()
                }
                // Returning here defers the upload until the permission callback runs.
                return
            }
        }
        innerUploadDeviceInfo()
    }

    /**
     * Guests get `false` and are shown LoginDialog with a scale animation; everyone else gets
     * `true`. The callback runs before the dialog is started. `context` must be an Activity here,
     * because the cast would fail on any other Context.
     */
    fun checkIdentity(context: Context, callback: (Boolean) -> Unit) {
        if (PreferencesManager.userGuest) {
            callback(false)
            context.startActivity(
                Intent(context, LoginDialog::class.java),
                ActivityOptions.makeCustomAnimation(
                    context as Activity,
                    R.anim.activity_scale_in,
                    R.anim.activity_scale_out
                ).toBundle()
            )
        } else {
            callback(true)
        }
    }

    /**
     * Writes the server's profile and the caller's device id, and marks the user as a non-guest.
     * It then reads uid and token back from PreferencesManager to set the global request
     * parameters, notify MsgCenter, and broadcast `userLogin`.
     */
    private fun saveLoginInfo(activity: Activity, it: LoginModel, deviceId: String) {
        PreferencesManager.editUserInfo()
            .setUid(it.uid)
            .setUserToken(it.token)
            .setUserAvatar(it.avatar)
            .setUserGender(it.gender)
            .setUserNickname(it.nickname)
            .setUserBirthday(it.birthday)
            .setUserCountry(it.country)
            .setUserPerfect(it.needPrefectInfo)
            .setUserLoginDeviceId(deviceId)
            .setUserGuest(false)
            .apply()
        VShowApplication.instance.updateRequesterGlobalParam(
            "_uid", PreferencesManager.uid.toString()
        )
        VShowApplication.instance.updateRequesterGlobalParam("token", PreferencesManager.userToken)
        MsgCenter.sendIntent(
            Intent("userLoginLogout").putExtra("uid", PreferencesManager.uid)
                .putExtra("token", PreferencesManager.userToken)
                .putExtra("deviceId", PreferencesManager.userLoginDeviceId)
        )
        LocalBroadcastManager.getInstance(activity)
            .sendBroadcast(Intent("com.solrorel.vshow.action.userLogin"))
    }

    /**
     * Holds the activity currently showing the login-expired dialog, so the same activity never
     * gets a second one. It is reset when the user confirms.
     */
    private var alertShowClass: Activity? = null

    /**
     * Runs on the main thread through AsyncTaskUtil. Nothing is shown when there is no top
     * activity, when LoginActivity is on top, or when the dialog is already showing on that
     * activity.
     */
    fun handleLoginExpired() {
        AsyncTaskUtil.executeMainIntensiveTask {
            val topActivity = ActivityList.findTopActivity()
            if (topActivity != null && topActivity !is LoginActivity &&
                alertShowClass != topActivity
            ) {
                AlertDialog.Builder(topActivity)
                    .setTitle(R.string.logout_title)
                    .setMessage(
                        topActivity.getString(
                            R.string.logout_content,
                            topActivity.getString(R.string.app_name)
                        )
                    )
                    .setCancelable(false)
                    .setListener { _, _ ->
                        alertShowClass = null
                        logout(topActivity)
                    }
                    .build().show()
                // Set after `show()`, so repeated expiry reports for this activity are ignored
                // until the listener clears it.
                alertShowClass = topActivity
            }
        }
    }

    /**
     * The callback defaults to a no-op, so callers that only want the broadcast can omit it.
     */
    fun getLoginDeviceStatus(activity: Activity, callback: (Int) -> Unit = {}) {
        post(activity, "user/info")
            .addParam(
                "infos",
                Apis.getApiUserInfo("multi_login_status")
            ).start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // Primary is true when `multi_login_status` is absent, or when its `device_id`
                    // equals the stored login device id. For example, a stored "abc" against a
                    // server "xyz" gives false, which maps to AUXILIARY (-1).
                    val primaryDevice = JSONObject(it.value).optJSONObject("multi_login_status")
                        ?.let { mlsInfo ->
                            PreferencesManager.userLoginDeviceId == mlsInfo.optString("device_id")
                        } ?: true
                    val deviceStatus =
                        if (primaryDevice) {
                            LOGIN_DEVICE_STATUS_PRIMARY
                        } else {
                            LOGIN_DEVICE_STATUS_AUXILIARY
                        }
                    // Broadcast before the callback, so receivers and the caller see the same
                    // status.
                    LocalBroadcastManager.getInstance(activity)
                        .sendBroadcast(
                            Intent("com.solrorel.vshow.action.multiLoginStatusChanged")
                                .putExtra("primaryDevice", primaryDevice)
                        )
                    callback(deviceStatus)
                } else {
                    // Any request error maps to UNKNOWN (-2), and no broadcast is sent.
                    callback(LOGIN_DEVICE_STATUS_UNKNOWN)
                }
            }
    }
}
