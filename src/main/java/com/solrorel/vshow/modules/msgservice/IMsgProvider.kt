/*
 * Contract for a topic-based message transport. The caller reports background and login state,
 * sets a listener, tunes heartbeat and timeout, and subscribes topics. The listener gets
 * connection events, errors and raw string messages per topic.
 */
package com.solrorel.vshow.modules.msgservice

interface IMsgProvider {

    fun onAppBackgroundStatusChanged(background: Boolean)

    fun onUserLoginStatusChanged(isLogin: Boolean)

    fun setListener(listener: Listener)

    fun updateHeartBeatMillis(heartBeatMillis: Long, timeoutMillis: Long)

    fun subscribe(vararg topics: String)

    fun unSubscribe(vararg topics: String)

    interface Listener {

        fun onConnected()

        fun onDisconnected()

        fun onError(tr: Throwable?)

        fun onMsgAvailable(topic: String, msg: String)
    }
}
