/*
 * Keeps one MQTT connection open while the user is logged in and the network is available,
 * fetching broker credentials over HTTP before each attempt. Every attempt is queued as a Handler
 * message, so a newer request replaces any pending delayed retry. The private connect() then drops
 * the old client, requests server data, builds a new MqttAsyncClient and, on success, subscribes
 * to both the server-supplied topics and the externally requested ones. The connected and
 * connecting flags and the mqttClient reference are shared by the Paho callbacks, the network
 * listener, the heartbeat check and the login and background hooks. Incoming messages reach the
 * listener only if they arrive on a subscribed topic, parse as JSON and pass MsgChecker.
 */
package com.solrorel.vshow.modules.msgservice.mqtt

import android.content.Context
import android.os.Handler
import com.google.gson.annotations.SerializedName
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.ToastUtils
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import java.nio.charset.Charset

/**
 * connectHandler uses the Handler(Callback) constructor, which binds to the current thread's
 * Looper, so the connector must be created on a thread that has one; the private connect() always
 * runs on that thread.
 */
class MqttConnector(context: Context) {
    /**
     * onError is raised on connection loss, heartbeat timeout, connect or subscribe failure, and a
     * failed credential request.
     */
    interface OnStatusChangedListener {
        fun onConnected()
        fun onDisconnected()
        fun onError(throwable: Throwable?)
    }

    /**
     * removeMessages with this value cancels any pending connect, so at most one queued attempt
     * exists at a time.
     */
    companion object {
        // 队列延时任务接收标识
        private const val HANDLER_CONNECT_WHAT = 200
    }

    // 是否已连接
    internal var connected = false
    // 是否正在连接
    internal var connecting = false
    // Mqtt客户端
    internal var mqttClient: MqttAsyncClient? = null
    // 日志输出
    internal val mqttLogWriter = MqttLogWriter(context)
    // 已经订阅的话题
    internal val subscribedTopics = HashSet<String>()
    // 外部指定的话题
    internal val externalTopics = HashSet<String>()
    // 队列延时任务
    internal val connectHandler = Handler { connect();true }
    // 调试用
    internal var debugMainHandler: Handler? = null

    // Mqtt网络变化监听
    private val mqttNetworkListener = MqttNetworkListener(context) {
        // 网络变化时，可连接则重连
        if (isConnectable()) {
            // Going through the handler also cancels any retry that is already waiting.
            connect(0)
        }
    }
    // Mqtt回调
    private val mqttCallback = object : MqttCallback {
        override fun messageArrived(topic: String, message: MqttMessage) {
            // A message on a topic that is not in subscribedTopics is never delivered to the
            // listener.
            if (subscribedTopics.contains(topic)) {
                val messageContent = message.payload.toString(Charset.forName("UTF-8"))
                try {
                    // A payload that is not valid JSON becomes null and is dropped without
                    // logging.
                    JSONObject(messageContent)
                } catch (e: Throwable) {
                    null
                }?.also { jsonObject ->
                    updateLastMsgTime(jsonObject)
                    if (MsgChecker.isValidMsg(jsonObject)) {
                        Log.d(
                            MqttConnector::class.java.simpleName,
                            "${Thread.currentThread().name}收到消息, [$topic], $messageContent"
                        )
                        // The listener receives the raw decoded string, not the parsed JSONObject.
                        messageArrivedListener(topic, messageContent)
                    }
                }
            } else {
                unSubscribe(topic)
            }
        }

        override fun connectionLost(cause: Throwable?) {
            // connecting and mqttClient are left as they are; the scheduled attempt replaces the
            // client later.
            connected = false
            onStatusChangedListener.onError(cause)
            if (cause != null) {
                mqttLogWriter.writeLog("连接失败，原因：抛出异常1，2秒后尝试重新连接，异常如下", cause)
            } else {
                mqttLogWriter.writeLog("连接失败，原因未知1，2秒后尝试重新连接", null)
            }
            // Clearing first leaves exactly one retry queued, two seconds out, which is the same
            // as calling connect(2000).
            connectHandler.removeMessages(HANDLER_CONNECT_WHAT)
            connectHandler.sendEmptyMessageDelayed(HANDLER_CONNECT_WHAT, 2 * 1000)
        }

        // Nothing is done here, because this class never publishes messages.
        override fun deliveryComplete(token: IMqttDeliveryToken) {
            // 发布完成回调
        }
    }

    // 接收到消息的回调
    private var messageArrivedListener: (topic: String, message: String) -> Unit = { _, _ -> }
    // 状态改变的回调
    private var onStatusChangedListener: OnStatusChangedListener =
        object : OnStatusChangedListener {
            // No-op defaults let the class call the listener unconditionally before
            // setOnStatusChangedListener is used.
            override fun onConnected() {}
            override fun onDisconnected() {}
            override fun onError(throwable: Throwable?) {}
        }

    // 最后收到消息的时间戳
    internal var lastMsgTime = 0L

    // App是否切换到后台
    private var appIsBackground = false
    // 用户是否已登录
    private var isLogin = false

    /**
     * The previous session's log is cleared once, at construction.
     */
    init {
        // 初始化的时候，删除上一次的日志
        mqttLogWriter.clearLog()
        if (isConnectable()) {
            connect(0)
        }
    }

    /**
     * Public subscriptions are recorded in externalTopics, so they are sent again after every
     * reconnect.
     */
    fun subscribe(vararg topics: String) {
        subscribe(true, *topics)
    }

    fun unSubscribe(vararg topics: String) {
        // Removing from externalTopics happens even while disconnected, so the topic is not
        // restored on the next reconnect.
        externalTopics.removeAll(topics.toList())
        if (mqttClient?.isConnected == true) {
            // Only topics already subscribed on the broker are sent; if none qualify, nothing is
            // requested.
            val unSubscribeTopicList = topics.toList().filter { subscribedTopics.contains(it) }
            if (unSubscribeTopicList.isEmpty()) {
                return
            }
            // This builds a string such as "a,b," and the log drops the last character, which
            // gives [a,b]; the list is non-empty, so the length is at least 2.
            val unSubscribeTopicSb = StringBuilder()
            unSubscribeTopicList.forEach {
                unSubscribeTopicSb.append(it).append(",")
            }
            // Local state is updated before the broker answers, and a failure is only logged.
            subscribedTopics.removeAll(unSubscribeTopicList)
            mqttClient!!.unsubscribe(unSubscribeTopicList.toTypedArray(),
                null,
                object : IMqttActionListener {
                    override fun onSuccess(action: IMqttToken?) {
                        mqttLogWriter.writeLog(
                            "话题[${unSubscribeTopicSb.substring(0,
                                unSubscribeTopicSb.length - 1)}]取消订阅成功!",
                            null
                        )
                    }

                    override fun onFailure(action: IMqttToken?, exception: Throwable?) {
                        mqttLogWriter.writeLog(
                            "话题[${unSubscribeTopicSb.substring(0,
                                unSubscribeTopicSb.length - 1)}]取消订阅失败，原因：抛出异常，异常如下",
                            exception
                        )
                    }
                })
        }
    }

    fun setMessageArrivedListener(listener: (topic: String, message: String) -> Unit) {
        messageArrivedListener = listener
    }

    fun setOnStatusChangedListener(listener: OnStatusChangedListener) {
        onStatusChangedListener = listener
    }

    /**
     * heartBeatMillis is the caller's current time. For example, with lastMsgTime 10000,
     * heartBeatMillis 40000 and timeoutMillis 30000, the gap of 30000 is at least the timeout, so
     * a reconnect starts. A lastMsgTime of 0 skips the check.
     */
    fun updateHeartBeatMillis(heartBeatMillis: Long, timeoutMillis: Long) {
        if (isConnectable() && lastMsgTime > 0) {
            if (heartBeatMillis - lastMsgTime >= timeoutMillis) {
                connected = false
                onStatusChangedListener.onError(RuntimeException("Heart beat timeout"))
                // Moving lastMsgTime forward stops the next heartbeat from firing again until a
                // whole new timeout has passed.
                lastMsgTime = heartBeatMillis
                mqttLogWriter.writeLog("连接超时，即将重新连接", null)
                connect(0)
            }
        }
    }

    /**
     * Logging out disconnects at once; logging in starts a connection only if the network is also
     * up.
     */
    fun onUserLoginStatusChanged(isLogin: Boolean) {
        this.isLogin = isLogin
        if (!isLogin) {
            disconnect()
            mqttLogWriter.writeLog("已断开连接，原因：用户登出", null)
        } else if (isConnectable()) {
            connect(0)
        }
    }

    fun onAppBackgroundStatusChanged(background: Boolean) {
        // A repeated report of the same state is ignored, which avoids duplicate log lines and
        // connect attempts.
        if (appIsBackground == background) return
        appIsBackground = background
        mqttLogWriter.writeLog(if (appIsBackground) "App已切换到后台运行" else "App已切换回前台运行", null)
        // The background flag is only logged; it does not change whether a connection is allowed.
        if (!connected && !connecting && isConnectable()) {
            connect(0)
        }
    }

    /**
     * Every public path to a connection ends here. A positive delay schedules the attempt later;
     * zero or less queues it immediately. In both cases the earlier pending attempt is dropped
     * first.
     */
    internal fun connect(delayMillis: Long) {
        connectHandler.removeMessages(HANDLER_CONNECT_WHAT)
        if (delayMillis > 0) {
            connectHandler.sendEmptyMessageDelayed(HANDLER_CONNECT_WHAT, delayMillis)
        } else {
            connectHandler.sendEmptyMessage(HANDLER_CONNECT_WHAT)
        }
    }

    private fun connect() {
        // While an attempt is in flight, further triggers are ignored until a callback resets
        // connecting.
        if (connecting) return
        mqttLogWriter.writeLog("正在连接...", null)
        connectHandler.removeMessages(HANDLER_CONNECT_WHAT)
        if (!isConnectable()) {
            if (!isLogin()) {
                mqttLogWriter.writeLog("无法连接，原因：未登录", null)
            } else if (!mqttNetworkListener.hasNetwork()) {
                mqttLogWriter.writeLog("无法连接，原因：网络连接不可用", null)
            }
            return
        }
        // connecting is set before the asynchronous credential request, so every exit path below
        // must reset it.
        connecting = true
        // This drops the previous client and clears subscribedTopics, so every topic is sent again
        // once the new connection succeeds.
        disconnect()
        getChatServerData { chatServerData ->
            try {
                val serverUrl = chatServerData.wsServer
                val options = MqttConnectOptions().apply {
                    userName = chatServerData.username
                    serverURIs = arrayOf(serverUrl)
                    password = chatServerData.password.toCharArray()
                    isCleanSession = true
                    // Keep-alive is 20 s and the connect timeout is 8 s. Paho's automatic
                    // reconnect is off because this class schedules its own retries.
                    keepAliveInterval = 20
                    connectionTimeout = 8
                    isAutomaticReconnect = false
                }
                // MemoryPersistence together with a clean session means no MQTT state is kept
                // across connections.
                val client = MqttAsyncClient(serverUrl,
                    chatServerData.clientId,
                    MemoryPersistence())
                // mqttClient is assigned before connecting so that onSuccess can spot a client
                // that was replaced or nulled in the meantime.
                mqttClient = client
                client.setCallback(mqttCallback)
                client.connect(options, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken) {
                        connecting = false
                        // A logout or a newer attempt has cleared or replaced mqttClient, so this
                        // client is closed without touching the current one's state.
                        if (mqttClient !== client) {
                            mqttLogWriter.writeLog("连接无效，已断开连接，原因：连接期间用户已登出", null)
                            releaseClient(client)
                            if (isConnectable()) {
                                connect(0)
                            }
                            return
                        }
                        connected = true
                        onStatusChangedListener.onConnected()
                        mqttLogWriter.writeLog("连接成功！", null)
                        // A second login check, for a logout that happened after the identity
                        // check above.
                        if (isLogin()) {
                            debugMainHandler?.post {
                                ToastUtils.getInstance().showToast("Mqtt连接成功！")
                            }
                            // 重连的时候，把最后收到消息的时间清零
                            lastMsgTime = 0
                            // Server topics are passed with isExternal false, so they stay out of
                            // externalTopics and are taken fresh from the server data on every
                            // connect.
                            subscribe(false, *chatServerData.topics.toTypedArray())
                            subscribe(true, *externalTopics.toTypedArray())
                        } else {
                            mqttLogWriter.writeLog("连接无效，已断开连接，原因：此连接是在用户登出后才连接成功的", null)
                            disconnect()
                        }
                    }

                    override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                        // Both flags are reset before the retry, so the queued connect is not
                        // blocked by the connecting guard.
                        connecting = false
                        connected = false
                        onStatusChangedListener.onError(exception)
                        if (exception != null) {
                            mqttLogWriter.writeLog(
                                "连接失败，原因：抛出异常2，1秒后尝试重新连接，异常如下", exception
                            )
                        } else {
                            mqttLogWriter.writeLog("连接失败，原因未知2，1秒后尝试重新连接", null)
                        }
                        connect(1000)
                    }
                })
            } catch (e: Exception) {
                // This catches synchronous failures, such as an invalid server URI or a null field
                // in the server data, while building the options or the client.
                connecting = false
                connected = false
                onStatusChangedListener.onError(e)
                mqttLogWriter.writeLog("连接失败，原因：抛出异常3，1秒后尝试重新连接，异常如下", e)
                connect(1000)
            }
        }
    }

    /**
     * Close errors are swallowed so teardown always finishes. connecting is not reset here;
     * subscribedTopics is cleared so a later connect subscribes to everything again.
     */
    internal fun disconnect() {
        connected = false
        try {
            mqttClient?.disconnect()
        } catch (e: Exception) {
        }
        try {
            mqttClient?.close()
        } catch (e: Exception) {
        }
        mqttClient = null
        subscribedTopics.clear()
    }

    /**
     * This closes a stale client without touching mqttClient, connected or subscribedTopics, which
     * belong to the current connection.
     */
    private fun releaseClient(client: MqttAsyncClient) {
        try {
            client.disconnect()
        } catch (e: Exception) {
        }
        try {
            client.close()
        } catch (e: Exception) {
        }
    }

    private fun subscribe(isExternal: Boolean, vararg topics: String) {
        if (isExternal) {
            externalTopics.addAll(topics)
        }
        if (mqttClient?.isConnected == true) {
            // Topics are added to subscribedTopics before the broker confirms them, which stops
            // overlapping calls from requesting the same topic twice.
            val needAddTopicList = topics.toList().filter { !subscribedTopics.contains(it) }
            if (needAddTopicList.isEmpty()) {
                return
            }
            subscribedTopics.addAll(needAddTopicList)
            // An IntArray of this size is filled with zeros, so every topic is subscribed at QoS
            // 0.
            val qosArray = IntArray(needAddTopicList.size)
            val subscribeTopicSb = StringBuilder()
            needAddTopicList.forEach {
                subscribeTopicSb.append(it).append(",")
            }
            mqttClient!!.subscribe(needAddTopicList.toTypedArray(),
                qosArray,
                null,
                object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        mqttLogWriter.writeLog(
                            "话题[${subscribeTopicSb.substring(0,
                                subscribeTopicSb.length - 1)}]订阅成功!",
                            null
                        )
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?,
                                           exception: Throwable?) {
                        connected = false
                        onStatusChangedListener.onError(exception)
                        mqttLogWriter.writeLog(
                            "话题[${subscribeTopicSb.substring(0,
                                subscribeTopicSb.length - 1)}]订阅失败，原因：抛出异常，正在尝试重新连接后再次订阅，异常如下",
                            exception
                        )
                        // Any failed subscription forces a full reconnect; because disconnect
                        // clears subscribedTopics, all topics are requested again.
                        connect(0)
                    }
                })
        }
    }

    private fun getChatServerData(callback: (ChatServerDataResponseEntity.ChatServerData) -> Unit) {
        // The credentials come from the user/info endpoint, asking for chat_server_data.
        Requester.post("user/info", "MqttConnector")
            .addParam("infos",
                Apis.getApiUserInfo("chat_server_data"))
            .start(ChatServerDataResponseEntity::class.java) {
                if (it.requestErrorCode != ErrorCode.NO_ERROR) {
                    // A failed request resets both flags and retries after one second; the
                    // callback passed in runs only on success.
                    connecting = false
                    connected = false
                    onStatusChangedListener.onError(RuntimeException("Get connection failed"))
                    mqttLogWriter.writeLog("连接失败，原因：获取连接信息错误，1秒后重试", null)
                    connect(1000)
                    return@start
                }
                callback(it.chatServerData)
            }
    }

    internal fun updateLastMsgTime(msg: JSONObject) {
        // The largest created_at_ms seen so far is kept. For example, with lastMsgTime 5000, a
        // message stamped 4000 changes nothing; a missing field reads as 0 and never updates the
        // value.
        if (msg.optLong("created_at_ms", 0) > lastMsgTime) {
            lastMsgTime = msg.optLong("created_at_ms")
        }
    }

    /**
     * A connection is allowed only when the network is available and the user is logged in.
     */
    private fun isConnectable(): Boolean = mqttNetworkListener.hasNetwork() && isLogin()

    internal fun isLogin() = isLogin

    /**
     * The Gson field names follow the server's JSON keys; wsServer is used as the broker URI, and
     * the "topic" array supplies the server topics.
     */
    data class ChatServerDataResponseEntity(
        @SerializedName("chat_server_data")
        val chatServerData: ChatServerData
    ) : BaseResponseEntity() {
        data class ChatServerData(
            @SerializedName("name")
            val name: String,
            @SerializedName("server")
            val server: String,
            @SerializedName("ws_server")
            val wsServer: String,
            @SerializedName("client_id")
            val clientId: String,
            @SerializedName("username")
            val username: String,
            @SerializedName("password")
            val password: String,
            @SerializedName("topic")
            val topics: ArrayList<String>
        )
    }
}
