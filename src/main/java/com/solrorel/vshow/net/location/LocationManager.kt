/*
 * Finds the device location for one pending caller, either from a five-minute cache in shared
 * preferences or from LocationClient with a twelve-second timeout. The callback field is a single
 * slot: whichever of the client result or the timeout message comes first invokes it and clears
 * it, so the later one finds null and does nothing. A successful fresh fix is cached and may be
 * reported to the server.
 */
package com.solrorel.vshow.net.location

import android.app.Application
import android.os.Handler
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.channellibrary.LocationClient
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.LngLonUtil
import kotlin.math.abs

object LocationManager {

    private val locationClient =
        LocationClient(VShowApplication.instance as Application)
    /**
     * Holds only the latest caller. A later getLocation call replaces it, so a result still
     * pending from an earlier request goes to the newer callback.
     */
    private var callback: ((Boolean, Double, Double, Float, String, String, String) -> Unit)? = null
    // Reports a failed location if no result arrived before the timeout
    private val handle = Handler(Handler.Callback { msg ->
        if (msg.what == 1 && callback != null) {
            // The failure values are -1 for the numbers and empty strings, matching the defaults
            // the cache path reads.
            callback!!(false, -1.0, -1.0, -1f, "", "", "")
            callback = null
        }
        true
    })

    fun getLocation(callback: (Boolean, Double, Double, Float, String, String, String) -> Unit) {
        this.callback = callback
        val locationCacheTime = PreferencesManager.otherSharedPreferences.getLong("location_cache_time", 0)
        // A cached location stays valid for five minutes
        if (abs(System.currentTimeMillis() - locationCacheTime) <= 5 * 60 * 1000) {
            // Coordinates are stored as strings because SharedPreferences has no double type. A
            // cache hit returns without scheduling the timeout.
            val latitude = PreferencesManager.otherSharedPreferences.getString("latitude", "-1.0")!!.toDouble()
            val longitude = PreferencesManager.otherSharedPreferences.getString("longitude", "-1.0")!!.toDouble()
            val radius = PreferencesManager.otherSharedPreferences.getFloat("radius", -1f)
            val coorType = PreferencesManager.otherSharedPreferences.getString("coorType", "")!!
            val province = PreferencesManager.otherSharedPreferences.getString("province", "")!!
            val city = PreferencesManager.otherSharedPreferences.getString("city", "")!!
            callback(true, latitude, longitude, radius, coorType, province, city)
            this.callback = null
            return
        }

        // Drops a timeout left by an earlier call before arming a new one, so an old deadline
        // cannot fire early against the new callback.
        handle.removeMessages(1)
        handle.sendEmptyMessageDelayed(1, 12 * 1000)
        locationClient.getLocation { isSuccess, isGps, iLatitude, iLongitude, iRadius, iCoorType, iProvince, iCity ->
            var latitude = iLatitude
            var longitude = iLongitude
            if (isSuccess) {
                if (!isGps) {
                    // The result array is read as latitude at index 0 and longitude at index 1.
                    val gpsDoubles = LngLonUtil.bd09_To_gps84(iLatitude, iLongitude)
                    latitude = gpsDoubles[0]
                    longitude = gpsDoubles[1]
                }

                // The cache stores the converted coordinates, while the callback below receives
                // the client's original values.
                PreferencesManager.otherSharedPreferences.edit()
                    .putString("latitude", latitude.toString())
                    .putString("longitude", longitude.toString())
                    .putFloat("radius", iRadius)
                    .putString("coorType", iCoorType)
                    .putString("province", iProvince)
                    .putString("city", iCity)
                    .putLong("location_cache_time", System.currentTimeMillis())
                    .apply()

                Requester.post("user/info", "userInfo")
                    .addParam("infos", Apis.getApiUserInfo("user_setting"))
                    .start(User::class.java) { user: User ->
                        if (user.requestErrorCode == ErrorCode.NO_ERROR) {
                            // Reports the position only when the user's location setting is
                            // present and is not "fix". If user/info returns an error code, the
                            // report is skipped.
                            if (user.userSetting.location != null &&
                                user.userSetting.location != "fix"
                            ) {
                                Requester.post("user/locate", "locate")
                                    .addParam("latitude", latitude.toString())
                                    .addParam("longitude", longitude.toString())
                                    .start()
                            }
                        }
                    }
            }

            // Runs on failure too. If the timeout has already fired, callback is null and nothing
            // happens.
            this.callback?.invoke(isSuccess, iLatitude, iLongitude, iRadius, iCoorType, iProvince, iCity)
            this.callback = null
        }
    }
}
