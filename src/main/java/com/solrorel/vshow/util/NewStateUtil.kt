/*
 * Builds a snapshot of device state: network type, signal strength as a 0–100 score, recent
 * throughput in KB/s, memory in MB, SDK and app version codes, and brand plus model. Values that
 * never change are read once when the object is first used. Speed is sampled every 3 seconds by a
 * Handler that starts in init, and getState returns the latest sample. The Handler binds to the
 * Looper of the thread that first touches the object, so that thread must have one.
 */
package com.solrorel.vshow.util

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import com.solrorel.vshow.VShowApplication

object NewStateUtil {

    enum class NetworkType {
        MOBILE, WIFI, NONE
    }

    data class State(var networkType: NetworkType,
                     var signal: Int,
                     var speed: Float,
                     var totalMemory: Long,
                     var freeMemory: Long,
                     var sysVerCode: Int,
                     var appVerCode: Int,
                     var brandAndModel: String)

    /**
     * The system services are fetched once, when the object is first used, so the application
     * instance must already exist.
     */
    private val application = VShowApplication.getInstance()
    private val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    private val cm = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiManager = application.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val tm = application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    private val brandAndModel = "${Build.BRAND} ${Build.MODEL}"
    private val sysVerCode = Build.VERSION.SDK_INT
    /**
     * On P and later the long version code is cut to Int; older releases read versionCode
     * directly.
     */
    private val appVerCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val pInfo = application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_ACTIVITIES)
        pInfo.longVersionCode.toInt()
    } else {
        application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_ACTIVITIES).versionCode
    }

    fun getState(): State {
        val memoryInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memoryInfo)

        // Integer division turns bytes into MB, e.g. 3,221,225,472 bytes gives 3072.
        val totalMemory = memoryInfo.totalMem / 1024 / 1024
        val freeMemory = memoryInfo.availMem / 1024 / 1024

        val networkType: NetworkType
        val signal: Int

        // No active network means NONE. Every non‑Wi‑Fi transport, not only cellular, is reported
        // as MOBILE.
        val activeNetwork = cm.activeNetworkInfo
        networkType = when {
            activeNetwork == null -> NetworkType.NONE
            activeNetwork.type == ConnectivityManager.TYPE_WIFI -> NetworkType.WIFI
            else -> NetworkType.MOBILE
        }

        signal = when (networkType) {
            NetworkType.MOBILE -> getMobileSignal()
            NetworkType.WIFI -> getWifiSignal()
            else -> 0
        }

        // speed is whatever the Handler last computed, so it stays 0 until two samples have been
        // taken.
        return State(networkType, signal, speed, totalMemory, freeMemory, sysVerCode, appVerCode, brandAndModel)
    }

    private var speed = 0f
    private var rxtxTotal = 0L
    private var lastTime = 0L

    /**
     * Each tick removes any pending message 200 before posting the next one 3000 ms later, so only
     * one polling chain runs.
     */
    private val speedCheckHandler = Handler {
        checkSpeed()
        it.target.removeMessages(200)
        it.target.sendEmptyMessageDelayed(200, 3000)
        true
    }

    /**
     * The first sample only sets the baseline, so a real speed appears about 3 seconds later.
     */
    init {
        speedCheckHandler.sendEmptyMessage(200)
    }

    internal fun checkSpeed() {
        val rx = TrafficStats.getTotalRxBytes()
        val tx = TrafficStats.getTotalTxBytes()

        val now = System.currentTimeMillis()
        val last = rxtxTotal

        val total = rx + tx

        // rxtxTotal starts at 0, so the first call only stores the totals. For example, 1,048,576
        // bytes in 3000 ms gives 1048576·1000/3000/1024 ≈ 341.3 KB/s.
        if (last > 0) {
            speed = (((total - last) * 1000.0) / (now - lastTime) / 1024).toFloat()
        }

        rxtxTotal = total
        lastTime = now
    }

    /**
     * 移动网络信号
     */
    private fun getMobileSignal(): Int {
        // Without the permission this returns -1, which is distinct from 0 for no list or no
        // registered cell.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Manifest.permission.ACCESS_FINE_LOCATION
        } else {
            Manifest.permission.ACCESS_COARSE_LOCATION
        }
        val ret = ContextCompat.checkSelfPermission(application, permission)
        if (ret != PackageManager.PERMISSION_GRANTED) {
            return -1
        }

        // 获取网络强度
        val infoList = tm.allCellInfo ?: return 0
        // Only the first registered cell is used.
        val info = infoList.firstOrNull { it.isRegistered }
        info ?: return 0
        return when (info) {
            is CellInfoCdma -> {
                // A signal level of 0–4 times 25 maps onto 0–100.
                info.cellSignalStrength.level * 25
            }
            is CellInfoGsm -> {
                info.cellSignalStrength.level * 25
            }
            is CellInfoLte -> {
                info.cellSignalStrength.level * 25
            }
            is CellInfoWcdma -> {
                info.cellSignalStrength.level * 25
            }
            else -> -1
        }
    }

    /**
     * Wifi信号
     */
    private fun getWifiSignal(): Int {
        val connectionInfo = wifiManager.connectionInfo
        return dbmToRate(connectionInfo.rssi)
    }

    /**
     * 信号强度
     */
    private fun dbmToRate(dbm: Int): Int {
        // Linear from -100 dBm (0) to -50 dBm (100), e.g. -75 gives 25/50 = 0.5, so 50.
        return when {
            dbm <= -100 -> 0
            dbm < -50 -> {
                val ratio = (dbm + 100) / 50.0f
                (ratio * 100).toInt()
            }
            else -> 100
        }
    }

}
