/*
 * The MQTT broker of the chat stand-in: a real broker (Moquette) embedded on 127.0.0.1 at a free
 * port, plain TCP, no persistence. A client logs in with its uid as user name and its API token as
 * password (handed out by user/info chat_server_data) and may only read: its own topic user/<uid>
 * and the speed-dating room topics. The API stand-in publishes what its endpoints imply, each
 * message with the envelope {type, msg_id, created_at_ms, uid, data}.
 */
package standin

import com.google.gson.GsonBuilder
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthorizatorPolicy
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

    val port: Int = ServerSocket().use { it.bind(InetSocketAddress("127.0.0.1", 0)); it.localPort }

    /** The address to give Paho. */
    val uri get() = "tcp://127.0.0.1:$port"

    fun start(): Broker {
        val config = Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", port.toString())
            setProperty("websocket_port", "disabled")
            setProperty("persistence_enabled", "false")
            setProperty("telemetry_enabled", "false")
            setProperty("allow_anonymous", "false")
        }
        server.startServer(MemoryConfig(config), emptyList(), null, { _, username, password ->
            synchronized(state) {
                val user = username?.toIntOrNull()?.let { state.users[it] }
                user != null && !user.closed && password != null && String(password) == user.token
            }
        }, object : IAuthorizatorPolicy {
            override fun canWrite(topic: Topic, user: String?, client: String?) = false
            override fun canRead(topic: Topic, user: String?, client: String?) =
                topic.toString() == userTopic(user?.toIntOrNull() ?: 0) || topic.toString().startsWith("room/")
        })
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

    fun lastMessageAt(uid: Int): Long = synchronized(lastMessageAt) { lastMessageAt[uid] ?: 0L }
}
