package com.solrorel.vshow.channellibrary

import android.app.Application
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClientOption

/**
 * The device location through Baidu location: one fix per request, in bd09ll with the address.
 * A new request replaces a pending one, so only the latest caller is answered.
 */
class LocationClient(application: Application) {

    private val client = com.baidu.location.LocationClient(application)
    private var callback: ((Boolean, Boolean, Double, Double, Float, String, String, String) -> Unit)? = null

    init {
        client.locOption = LocationClientOption().apply {
            openGps = true
            coorType = "bd09ll"
            setIsNeedAddress(true)
        }
        client.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation?) {
                client.stop()
                val answer = callback ?: return
                callback = null
                val success = location != null && (location.locType == BDLocation.TypeGpsLocation ||
                        location.locType == BDLocation.TypeNetWorkLocation)
                if (success) {
                    // A wgs84 fix is already GPS coordinates; others need converting by the caller.
                    answer(true, location!!.coorType == "wgs84", location.latitude, location.longitude,
                        location.radius, location.coorType, location.province ?: "", location.city ?: "")
                } else {
                    // The same failure values as a timed-out request.
                    answer(false, false, -1.0, -1.0, -1f, "", "", "")
                }
            }
        })
    }

    /**
     * Locates once and answers with (success, isGps, latitude, longitude, radius, coorType,
     * province, city).
     */
    fun getLocation(callback: (isSuccess: Boolean, isGps: Boolean, lat: Double, lon: Double, radius: Float, coorType: String, province: String, city: String) -> Unit) {
        this.callback = callback
        client.restart()
    }
}
