/*
 * Stand-in for the app's API server (not the real one, which can't be had here): a small HTTP
 * server on this machine with in-memory state. The app reaches it through its own test
 * environment host and the JVM's http proxy properties, so requests arrive in absolute form and
 * are routed on the path alone. Every answer is HTTP 200 with the envelope
 * {"status", "err_code", "err_msg", …payload}; status "error" marks a business error.
 */
package standin

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class ApiServer(private val state: State = State()) {

    private val gson = GsonBuilder().serializeNulls().create()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val endpoints = Endpoints(state)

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
        val path = exchange.requestURI.path.trim('/')
        val params = HashMap<String, String>()
        parseForm(exchange.requestURI.rawQuery, params)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") != false) {
            parseForm(body, params)
        }
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val payload = try {
            endpoints.handle(Call(path, params, headers, state.userOf(params)))
        } catch (e: ApiError) {
            linkedMapOf("status" to "error", "err_code" to e.code, "err_msg" to e.message)
        }
        val json = gson.toJson(payload.let { if ("status" in it) it else envelope(it) })
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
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

    /**
     * The signed-in user, or the business error that the app gets for a missing or stale login.
     */
    fun me(): User = user ?: throw ApiError("login_expired", "Please log in again")
}

class ApiError(val code: String, message: String) : Exception(message)
