/*
 * Tracks whether the device has a usable network and invokes the callback only when that yes/no
 * state flips. Registration happens during construction. Android N and above use a default-network
 * callback, and older versions use the CONNECTIVITY_CHANGE broadcast. Both paths update the same
 * hasNetwork flag and report through onStatusChanged. Because the flag starts false, the first
 * available network reported produces a callback with true.
 */
package com.solrorel.vshow.modules.msgservice.mqtt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Build
import android.os.Parcelable

/**
 * mqtt网络监听器
 */
class MqttNetworkListener(private val context: Context,private val onNetworkChangedCallback: (Boolean)->Unit) {

    /**
     * 有没有网络
     */
    private var hasNetwork = false

    /**
     * 有网络
     */
    fun hasNetwork(): Boolean = hasNetwork

    /**
     * Property initializers run in declaration order, so hasNetwork is already false before any
     * listener is registered.
     */
    init {
        registerNetworkChangedListener()
    }

    /**
     * 注册网络状态监听
     */
    private fun registerNetworkChangedListener(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
            connectivityManager.registerDefaultNetworkCallback(
                object : ConnectivityManager.NetworkCallback() {
                    // The guard suppresses repeated loss events so the callback fires only on a
                    // true-to-false change.
                    override fun onLost(network: Network) {
                        if (hasNetwork) {
                            hasNetwork = false
                            onStatusChanged()
                        }
                    }

                    // The guard likewise suppresses repeated availability events.
                    override fun onAvailable(network: Network) {
                        if (!hasNetwork) {
                            hasNetwork = true
                            onStatusChanged()
                        }
                    }
                }
            )
        } else {

            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Reads the NetworkInfo broadcast extra. If the extra is missing or of another
                    // type, the safe cast yields null and the broadcast is ignored.
                    val networkInfo = intent.getParcelableExtra<Parcelable>("networkInfo") as? NetworkInfo
                    if (networkInfo != null) {
                        // Only a connected, available Wi-Fi or mobile network counts. For example,
                        // a connected ethernet network is treated as no network.
                        if (networkInfo.state == NetworkInfo.State.CONNECTED && networkInfo.isAvailable && (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_MOBILE)) {
                            if (!hasNetwork) {
                                hasNetwork = true
                                onStatusChanged()
                            }
                        } else {
                            if (hasNetwork) {
                                hasNetwork = false
                                onStatusChanged()
                            }
                        }
                    }
                }
            }, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        }
    }

    /**
     * 网络状态发生变化
     */
    private fun onStatusChanged() {
        // The callback receives the new state.
        onNetworkChangedCallback.invoke(hasNetwork)
    }

}
