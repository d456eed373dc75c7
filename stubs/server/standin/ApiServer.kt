/*
 * Stand-in for the app's servers reached over HTTP (not the real ones, which can't be had here): a
 * small HTTP server on this machine with in-memory state. The app reaches it through its own test
 * environment host and the JVM's http proxy properties, so requests arrive in absolute form and are
 * routed by their Host: the asset host and the media CDN go to the AssetHost, everything else (the
 * API hosts, the translation host) to the API endpoints, routed on the path. An API answer is HTTP
 * 200 with the envelope {"status", "err_code", "err_msg", …payload}; status "error" marks a
 * business error. user/agreement is a web page the app opens, answered as HTML.
 */
package standin

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class ApiServer(private val state: State = State(), broker: Broker? = null, objects: ObjectStore? = null) {

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val endpoints = Endpoints(state, broker)
    private val assets = AssetHost(objects, state)

    val port: Int get() = server.address.port

    fun start(): ApiServer {
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    private fun answer(exchange: HttpExchange) {
        val host = (exchange.requestURI.host ?: exchange.requestHeaders.getFirst("Host")?.substringBefore(':') ?: "").lowercase()
        if (host in AssetHost.HOSTS) {
            assets.answer(exchange)
            return
        }
        val path = exchange.requestURI.path.trim('/')
        val params = HashMap<String, String>()
        parseForm(exchange.requestURI.rawQuery, params)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") != false) {
            parseForm(body, params)
        }
        if (path == "user/agreement") {
            send(exchange, "text/html; charset=utf-8", Pages.agreement(params["type"] ?: ""))
            return
        }
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val payload = try {
            synchronized(state) {
                val user = state.userOf(params)?.also { it.lastSeen = System.currentTimeMillis() }
                endpoints.handle(Call(path, params, headers, user))
            }
        } catch (e: ApiError) {
            linkedMapOf("status" to "error", "err_code" to e.code, "err_msg" to e.message)
        }
        send(exchange, "application/json; charset=utf-8", json(payload.let { if ("status" in it) it else envelope(it) }))
    }

    private fun send(exchange: HttpExchange, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /**
     * Indented by four spaces, as the real server answers.
     */
    private fun json(payload: Map<String, Any?>): String {
        val out = java.io.StringWriter()
        gson.toJson(payload, Map::class.java, com.google.gson.stream.JsonWriter(out).apply { setIndent("    "); serializeNulls = true })
        return out.toString()
    }

    private fun envelope(payload: Map<String, Any?>): Map<String, Any?> =
        linkedMapOf<String, Any?>("status" to "ok", "err_code" to "", "err_msg" to "").apply { putAll(payload) }

    private fun parseForm(form: String?, into: MutableMap<String, String>) {
        form?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val key = URLDecoder.decode(it.substringBefore('='), "UTF-8")
            into[key] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }
}

/**
 * One request: its path, form fields, headers, and the user that _uid and token name, if they match.
 */
class Call(val path: String, val params: Map<String, String>, val headers: Map<String, String>, val user: User?) {

    fun param(key: String) = params[key] ?: ""

    fun intParam(key: String, default: Int = 0) = params[key]?.toIntOrNull() ?: default

    /** A required field: its value, or the business error for a missing one. */
    fun need(key: String) = params[key]?.takeIf { it.isNotEmpty() } ?: throw ApiError("param_error", "$key is empty")

    /** The page asked for (from 1). */
    val page get() = intParam("page", 1).coerceAtLeast(1)

    /**
     * The signed-in user, or the business error that the app gets for a missing or stale login.
     */
    fun me(): User = user ?: throw ApiError("login_expired", "Please log in again")
}

class ApiError(val code: String, message: String) : Exception(message)
