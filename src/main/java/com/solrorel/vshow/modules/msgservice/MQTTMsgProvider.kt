/*
 * Adapts MqttConnector to the IMsgProvider interface. The connector's incoming messages and
 * connection status events are forwarded to one registered listener, and the subscription,
 * heartbeat, login and background calls are passed straight through to the connector.
 */
package com.solrorel.vshow.modules.msgservice

import android.content.Context

import com.solrorel.vshow.modules.msgservice.mqtt.MqttConnector

class MQTTMsgProvider(context: Context) : IMsgProvider {

    private val mqttConnector = MqttConnector(context)
    /**
     * Events that arrive while this is null, before setListener is called, are dropped; a later
     * setListener replaces the earlier listener.
     */
    private var listener: IMsgProvider.Listener? = null


    init {
        mqttConnector.setMessageArrivedListener { topic, msg ->
            listener?.onMsgAvailable(topic, msg)
        }
        mqttConnector.setOnStatusChangedListener(object : MqttConnector.OnStatusChangedListener {
            override fun onConnected() {
                listener?.onConnected()
            }

            override fun onDisconnected() {
                listener?.onDisconnected()
            }

            override fun onError(throwable: Throwable?) {
                listener?.onError(throwable)
            }
        })
    }

    override fun setListener(listener: IMsgProvider.Listener) {
        this.listener = listener
    }

    override fun subscribe(vararg topics: String) {
        mqttConnector.subscribe(*topics)
    }

    override fun unSubscribe(vararg topics: String) {
        mqttConnector.unSubscribe(*topics)
    }

    override fun updateHeartBeatMillis(heartBeatMillis: Long, timeoutMillis: Long) {
        mqttConnector.updateHeartBeatMillis(heartBeatMillis, timeoutMillis)
    }

    override fun onUserLoginStatusChanged(isLogin: Boolean) {
        mqttConnector.onUserLoginStatusChanged(isLogin)
    }

    override fun onAppBackgroundStatusChanged(background: Boolean) {
        mqttConnector.onAppBackgroundStatusChanged(background)
    }

}
