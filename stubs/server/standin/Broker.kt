/*
 * The MQTT broker of the chat stand-in: a real broker (Moquette) embedded on 127.0.0.1 at free
 * ports, plain TCP and WebSocket (path /mqtt, which the app connects to), no persistence. A client
 * logs in with its uid as user name and its API token as password (handed out by user/info
 * chat_server_data) and may only read: its own topic user/<uid> and the speed-dating room topics.
 * The API stand-in publishes what its endpoints imply, each message with the envelope {type,
 * msg_id, created_at_ms, uid, data}.
 */
package standin

import com.google.gson.GsonBuilder
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthorizatorPolicy
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptConnectionLostMessage
import io.moquette.interception.messages.InterceptDisconnectMessage
import io.moquette.interception.messages.InterceptSubscribeMessage
import io.moquette.broker.subscriptions.Topic
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Properties
import java.util.UUID

class Broker(private val state: State) {

    private val server = Server()
    private val gson = GsonBuilder().serializeNulls().create()
    /** When the last message went to each user, for the heart beat. */
    private val lastMessageAt = HashMap<Int, Long>()
    /** The topics each connected client has subscribed to. */
    private val subscriptions = HashMap<String, MutableSet<String>>()

    val port: Int = freePort()
    val wsPort: Int = freePort()

    /** The TCP address. */
    val uri get() = "tcp://127.0.0.1:$port"

    /** The WebSocket address, which the app's MqttConnector connects to. */
    val wsUri get() = "ws://127.0.0.1:$wsPort/mqtt"

    private fun freePort() = ServerSocket().use { it.bind(InetSocketAddress("127.0.0.1", 0)); it.localPort }

    fun start(): Broker {
        val config = Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", port.toString())
            setProperty("websocket_port", wsPort.toString())
            setProperty("websocket_path", "/mqtt")
            setProperty("persistence_enabled", "false")
            setProperty("telemetry_enabled", "false")
            setProperty("allow_anonymous", "false")
        }
        val subscribers = object : AbstractInterceptHandler() {
            override fun getID() = "standin-subscriptions"
            override fun onSessionLoopError(error: Throwable) {}
            override fun onSubscribe(msg: InterceptSubscribeMessage) {
                synchronized(subscriptions) { subscriptions.getOrPut(msg.clientID) { HashSet() } += msg.topicFilter }
            }
            override fun onDisconnect(msg: InterceptDisconnectMessage) {
                synchronized(subscriptions) { subscriptions.remove(msg.clientID) }
            }
            override fun onConnectionLost(msg: InterceptConnectionLostMessage) {
                synchronized(subscriptions) { subscriptions.remove(msg.clientID) }
            }
        }
        try {
            server.startServer(MemoryConfig(config), listOf(subscribers), null, { _, username, password ->
                synchronized(state) {
                    val user = username?.toIntOrNull()?.let { state.users[it] }
                    user != null && !user.closed && password != null && String(password) == user.token
                }
            }, object : IAuthorizatorPolicy {
                override fun canWrite(topic: Topic, user: String?, client: String?) = false
                override fun canRead(topic: Topic, user: String?, client: String?) =
                    topic.toString() == userTopic(user?.toIntOrNull() ?: 0) || topic.toString().startsWith("room/")
            })
        } catch (e: RuntimeException) {
            // what it did bind goes again
            runCatching { server.stopServer() }
            throw e
        }
        return this
    }

    fun stop() = server.stopServer()

    fun userTopic(uid: Int) = "user/$uid"

    /**
     * Sends a message of type to user uid's topic: about peer (the envelope's uid), with data.
     * extra keys go to the top level (a chat text is a whole ServerMsgBean).
     */
    fun toUser(uid: Int, type: String, peer: Int, data: Any?, extra: Map<String, Any?> = emptyMap()) {
        val at = publish(userTopic(uid), type, peer, data, extra)
        synchronized(lastMessageAt) { lastMessageAt[uid] = at }
    }

    fun publish(topic: String, type: String, peer: Int, data: Any?, extra: Map<String, Any?> = emptyMap()): Long {
        val at = (extra["created_at_ms"] as? Long) ?: System.currentTimeMillis()
        val message = linkedMapOf("type" to type, "msg_id" to (extra["msg_id"] ?: UUID.randomUUID().toString()),
            "created_at_ms" to at, "uid" to peer, "data" to data)
        message.putAll(extra - setOf("msg_id", "created_at_ms"))
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE).retained(false)
            .payload(Unpooled.copiedBuffer(gson.toJson(message).toByteArray(Charsets.UTF_8))).build(), "standin")
        return at
    }

    /** Whether a client of user uid listens on the user's topic now. */
    fun listening(uid: Int): Boolean = synchronized(subscriptions) { subscriptions.values.any { userTopic(uid) in it } }

    fun lastMessageAt(uid: Int): Long = synchronized(lastMessageAt) { lastMessageAt[uid] ?: 0L }
}
