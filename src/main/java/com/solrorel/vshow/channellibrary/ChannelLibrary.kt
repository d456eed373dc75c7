package com.solrorel.vshow.channellibrary

import android.app.Activity
import android.provider.Settings
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.util.Log

/**
 * The distribution-channel layer: which channel and market (China or abroad) this build is for,
 * the device ids sent to the server, and the analytics / attribution tracking of launches,
 * pages, sign-ups, logins and payments. Tracking goes to the log.
 */
object ChannelLibrary {

    private const val TAG = "ChannelLibrary"

    /** The Google Play channel, which is the build for markets outside China. */
    private const val CHANNEL_GOOGLE = "google"

    private var trackingDebug = false

    /**
     * The distribution channel of this build, e.g. "google".
     */
    val channelId: String
        get() = VShowApplication.instance.channel

    /**
     * Whether this build is for markets outside China (the Google Play channel).
     */
    @get:JvmName("abroad")
    val isAbroad: Boolean
        get() = channelId == CHANNEL_GOOGLE

    fun isAbroad(): Boolean = isAbroad

    /**
     * The device's Android id; "" when the system has none.
     */
    @get:JvmName("androidId")
    val androidId: String
        get() = Settings.Secure.getString(VShowApplication.instance.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun getAndroidId(): String = androidId

    /**
     * Hands the id the server knows this device by (its Android id) to [callback].
     */
    fun getDeviceId(callback: (deviceId: String) -> Unit) {
        callback(androidId)
    }

    /**
     * Hands the device's advertising id (OAID) to [callback]; null when the device has no OAID
     * service, as here.
     */
    fun getOAID(callback: (oaid: String?) -> Unit) {
        callback(null)
    }

    /**
     * Starts tracking for this session; with [debug] every tracked call is logged in full.
     */
    fun initTracking(debug: Boolean) {
        trackingDebug = debug
        track("init", "channel=$channelId abroad=$isAbroad")
    }

    fun trackingEvent(name: String, label: String? = null) {
        track("event", if (label == null) name else "$name ($label)")
    }

    fun trackingPageStart(activity: Activity) {
        track("pageStart", activity.javaClass.simpleName)
    }

    fun trackingPageEnd(activity: Activity) {
        track("pageEnd", activity.javaClass.simpleName)
    }

    fun trackingUserRegister(uid: Int, nickname: String) {
        track("register", "uid=$uid nickname=$nickname")
    }

    fun trackingUserLogin(uid: Int, nickname: String) {
        track("login", "uid=$uid nickname=$nickname")
    }

    /**
     * A completed payment: [earnedAmount] in hundredths of [earnedAmountUnit] (a currency code).
     */
    fun trackingOrderPaySuccess(uid: Int, payType: String, orderId: String, earnedAmount: Int, earnedAmountUnit: String) {
        track("paySuccess", "uid=$uid payType=$payType orderId=$orderId amount=$earnedAmount $earnedAmountUnit")
    }

    private fun track(kind: String, detail: String) {
        if (trackingDebug) {
            Log.d(TAG, "[$channelId] $kind: $detail")
        } else {
            Log.i(TAG, "$kind: $detail")
        }
    }
}
