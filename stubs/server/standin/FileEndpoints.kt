/*
 * API stand-in (see ApiServer): uploads to the object store (see ObjectStore). file/check says
 * whether a file is already stored under the name the app gives it, and in which bucket to put it
 * if not; file/sign signs the requests the app's OSS client sends to the store.
 */
package standin

import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class FileEndpoints(state: State) : EndpointGroup(state) {

    override val routes = mapOf<String, Route>(
        "file/check" to ::check,
        "file/sign" to ::sign,
    )

    /**
     * exist 1 when the store holds the object (the app then uses the name without uploading),
     * else 0 with the bucket to upload it to.
     */
    private fun check(call: Call): Map<String, Any?> {
        call.me()
        val path = call.param("path").ifEmpty { throw ApiError("param_error", "path is empty") }
        return mapOf("exist" to if (stored(BUCKET, path)) 1 else 0, "name" to path, "bucket" to BUCKET)
    }

    /**
     * The OSS authorization of an OSS string-to-sign: "OSS <key id>:<base64 HMAC-SHA1>".
     */
    private fun sign(call: Call): Map<String, Any?> {
        call.me()
        val content = call.param("content").ifEmpty { throw ApiError("param_error", "content is empty") }
        return mapOf("data" to signature(content))
    }

    /**
     * Asks the object store the app is pointed at (ObjectStore.ENDPOINT_PROPERTY) with a HEAD.
     */
    private fun stored(bucket: String, key: String): Boolean {
        val endpoint = System.getProperty(ObjectStore.ENDPOINT_PROPERTY) ?: throw ApiError("no_store", "No object store")
        val encodedKey = key.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        val connection = URL("$endpoint/$bucket/$encodedKey").openConnection(Proxy.NO_PROXY) as HttpURLConnection
        return try {
            connection.requestMethod = "HEAD"
            connection.setRequestProperty("Authorization", signature("HEAD\n\n\n\n/$bucket/$key"))
            connection.responseCode == 200
        } finally {
            connection.disconnect()
        }
    }

    private fun signature(content: String): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(ACCESS_KEY_SECRET.toByteArray(), "HmacSHA1")) }
        return "OSS $ACCESS_KEY_ID:" + Base64.getEncoder().encodeToString(mac.doFinal(content.toByteArray()))
    }

    companion object {
        /** The bucket the app's files go to (and voice messages are fetched from). */
        const val BUCKET = "vshow-file"
        private const val ACCESS_KEY_ID = "standin"
        private const val ACCESS_KEY_SECRET = "standin-secret"
    }
}
