/*
 * Stand-in for the OSS object store the app uploads files to and downloads them from (not the
 * real service, which can't be had here): a small HTTP server on this machine, holding objects in
 * memory by bucket and key. It answers the requests the OSS SDK sends to an address like
 * http://127.0.0.1:<port> (path style: /<bucket>/<key>): PUT, GET and HEAD of an object, with
 * OSS's headers and XML errors. A request must carry the Authorization header the SDK builds
 * from the API's file/sign answer; the signature itself is not checked. It speaks plain
 * HTTP/1.1 itself, one request a connection, because the SDK reads response headers by their
 * exact case (ETag, x-oss-meta-*), which the JDK's HTTP server rewrites.
 */
package standin

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class ObjectStore {

    /**
     * One stored object: its bytes, content type and user metadata (x-oss-meta-* headers).
     */
    class StoredObject(val bytes: ByteArray, val contentType: String, val metadata: Map<String, String>) {
        val lastModified = Date()
        val etag: String = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }
    }

    private class Response(val status: Int, val reason: String, val headers: List<Pair<String, String>>, val body: ByteArray = ByteArray(0))

    private val objects = ConcurrentHashMap<String, StoredObject>()
    private val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val pool = Executors.newCachedThreadPool()

    val port: Int get() = socket.localPort

    /** The endpoint to give the OSS SDK (see [ENDPOINT_PROPERTY]). */
    val endpoint: String get() = "http://127.0.0.1:$port"

    fun start(): ObjectStore {
        pool.execute {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                pool.execute { client.use { serve(it) } }
            }
        }
        return this
    }

    fun stop() {
        socket.close()
        pool.shutdownNow()
    }

    operator fun get(bucket: String, key: String): StoredObject? = objects["$bucket/$key"]

    private fun serve(client: Socket) {
        val input = client.getInputStream().buffered()
        val (method, target) = readLine(input)?.split(' ')?.takeIf { it.size >= 2 } ?: return
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) break
            headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
        }
        val body = input.readNBytes(headers["content-length"]?.toIntOrNull() ?: 0)
        val path = URLDecoder.decode(target.substringBefore('?').removePrefix("/").replace("+", "%2B"), "UTF-8")
        val response = answer(method, path.substringBefore('/'), path.substringAfter('/', ""), headers, body)
        val head = StringBuilder("HTTP/1.1 ${response.status} ${response.reason}\r\n")
        (response.headers + ("x-oss-request-id" to UUID.randomUUID().toString()) + ("Connection" to "close"))
            .forEach { (name, value) -> head.append(name).append(": ").append(value).append("\r\n") }
        if (response.headers.none { it.first == "Content-Length" }) head.append("Content-Length: ${response.body.size}\r\n")
        head.append("\r\n")
        client.getOutputStream().apply {
            write(head.toString().toByteArray(Charsets.ISO_8859_1))
            if (method != "HEAD") write(response.body)
            flush()
        }
    }

    private fun answer(method: String, bucket: String, key: String, headers: Map<String, String>, body: ByteArray): Response {
        if (headers["authorization"].isNullOrBlank()) return error(403, "Forbidden", "AccessDenied", "The request is not signed.")
        if (bucket.isEmpty() || key.isEmpty()) return error(400, "Bad Request", "InvalidObjectName", "No bucket or object key.")
        return when (method) {
            "PUT" -> {
                val stored = StoredObject(body, headers["content-type"] ?: "application/octet-stream",
                    headers.filterKeys { it.startsWith("x-oss-meta-") })
                objects["$bucket/$key"] = stored
                Response(200, "OK", listOf("ETag" to "\"${stored.etag}\""))
            }
            "GET", "HEAD" -> {
                val stored = get(bucket, key) ?: return error(404, "Not Found", "NoSuchKey", "The specified key does not exist.")
                Response(200, "OK", listOf(
                    "Content-Type" to stored.contentType,
                    "Content-Length" to stored.bytes.size.toString(),
                    "ETag" to "\"${stored.etag}\"",
                    "Last-Modified" to httpDate(stored.lastModified),
                ) + stored.metadata.toList(), stored.bytes)
            }
            else -> error(405, "Method Not Allowed", "MethodNotAllowed", "The specified method is not allowed.")
        }
    }

    private fun error(status: Int, reason: String, code: String, message: String) = Response(status, reason,
        listOf("Content-Type" to "application/xml"),
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>$code</Code><Message>$message</Message><HostId>127.0.0.1</HostId></Error>"
            .toByteArray(Charsets.UTF_8))

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) return if (line.size() == 0) null else line.toString(Charsets.ISO_8859_1)
            if (b == '\n'.code) return line.toString(Charsets.ISO_8859_1).removeSuffix("\r")
            line.write(b)
        }
    }

    private fun httpDate(date: Date): String =
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }.format(date)

    companion object {
        /** The JVM property the app's OSS client takes its endpoint from (AliOSS). */
        const val ENDPOINT_PROPERTY = "vshow.oss.endpoint"
    }
}
