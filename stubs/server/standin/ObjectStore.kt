/*
 * Stand-in for the OSS object store the app uploads files to and downloads them from (not the
 * real service, which can't be had here): a small HTTP server on this machine, holding objects in
 * memory by bucket and key. It answers the requests the OSS SDK sends to an address like
 * http://127.0.0.1:<port> (path style: /<bucket>/<key>): PUT, GET and HEAD of an object, with
 * OSS's headers and XML errors. A request must carry the Authorization header the SDK builds
 * from the API's file/sign answer; the signature itself is not checked.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ObjectStore {

    /**
     * One stored object: its bytes, content type and user metadata (x-oss-meta-* headers).
     */
    class StoredObject(val bytes: ByteArray, val contentType: String, val metadata: Map<String, String>) {
        val lastModified = Date()
        val etag: String = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }
    }

    private val objects = ConcurrentHashMap<String, StoredObject>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val port: Int get() = server.address.port

    /** The endpoint to give the OSS SDK (see [ENDPOINT_PROPERTY]). */
    val endpoint: String get() = "http://127.0.0.1:$port"

    fun start(): ObjectStore {
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        (server.executor as? ExecutorService)?.shutdownNow()
    }

    operator fun get(bucket: String, key: String): StoredObject? = objects["$bucket/$key"]

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val bucket = path.substringBefore('/')
        val key = path.substringAfter('/', "")
        exchange.responseHeaders.add("x-oss-request-id", UUID.randomUUID().toString())
        when {
            exchange.requestHeaders.getFirst("Authorization").isNullOrBlank() ->
                error(exchange, 403, "AccessDenied", "The request is not signed.")
            bucket.isEmpty() || key.isEmpty() -> error(exchange, 400, "InvalidObjectName", "No bucket or object key.")
            exchange.requestMethod == "PUT" -> {
                val metadata = exchange.requestHeaders.entries
                    .filter { it.key.lowercase().startsWith("x-oss-meta-") }
                    .associate { it.key.lowercase() to it.value.first() }
                val stored = StoredObject(exchange.requestBody.readBytes(),
                    exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream", metadata)
                objects["$bucket/$key"] = stored
                exchange.responseHeaders.add("ETag", "\"${stored.etag}\"")
                exchange.sendResponseHeaders(200, -1)
            }
            exchange.requestMethod == "GET" || exchange.requestMethod == "HEAD" -> {
                val stored = get(bucket, key) ?: return error(exchange, 404, "NoSuchKey", "The specified key does not exist.")
                exchange.responseHeaders.apply {
                    add("Content-Type", stored.contentType)
                    add("ETag", "\"${stored.etag}\"")
                    add("Last-Modified", httpDate(stored.lastModified))
                    stored.metadata.forEach { (name, value) -> add(name, value) }
                }
                if (exchange.requestMethod == "HEAD") {
                    exchange.sendResponseHeaders(200, -1)
                } else {
                    exchange.sendResponseHeaders(200, stored.bytes.size.toLong())
                    exchange.responseBody.write(stored.bytes)
                }
            }
            else -> error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed.")
        }
    }

    private fun error(exchange: HttpExchange, status: Int, code: String, message: String) {
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        val body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>$code</Code><Message>$message</Message>" +
            "<RequestId>${exchange.responseHeaders.getFirst("x-oss-request-id")}</RequestId><HostId>127.0.0.1</HostId></Error>")
            .toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/xml")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun httpDate(date: Date): String =
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }.format(date)

    companion object {
        /** The JVM property the app's OSS client takes its endpoint from (AliOSS). */
        const val ENDPOINT_PROPERTY = "vshow.oss.endpoint"
    }
}
