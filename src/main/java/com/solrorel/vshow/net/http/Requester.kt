package com.solrorel.vshow.net.http

import android.os.Handler
import android.os.Looper
import com.android.volley.ExecutorDelivery
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.util.JSONUtil
import java.util.concurrent.ConcurrentHashMap

/**
 * Sends the API calls: every request is a POST of form fields to Apis.apiHost + path, with the
 * global params added. The answer is a BaseResponseEntity (or the model asked for, parsed from the
 * body) whose requestErrorCode tells the outcome and whose value holds the raw body.
 */
object Requester {

    private const val TIMEOUT_MS = 15_000

    private val globalParams = ConcurrentHashMap<String, String>()

    private val network = BasicNetwork(HurlStack())

    /**
     * Answers are delivered on the main thread.
     */
    private val queue: RequestQueue by lazy {
        RequestQueue(NoCache(), network, 4, ExecutorDelivery(Handler(Looper.getMainLooper()))).apply {
            // The moment a request is queued is the request time of its log entry.
            setRequestAddListener { (it as? ApiRequest)?.requestTimeMs = System.currentTimeMillis() }
            start()
        }
    }

    private val dataParser = object : DataParser {
        override fun <T> parseData(json: String, clazz: Class<T>): T = JSONUtil.fromJSON(json, clazz)
    }

    /**
     * A param sent with every request; null removes it. The request's own params come after.
     */
    fun setGlobalParam(key: String, value: String?) {
        if (value == null) globalParams.remove(key) else globalParams[key] = value
    }

    /**
     * tag owns the request: cancelAll(tag) drops it.
     */
    fun post(path: String, tag: Any) = Request(path, tag)

    /**
     * The owner's pending requests are dropped and their callbacks never run.
     */
    fun cancelAll(tag: Any) = queue.cancelAll(tag)

    class Request internal constructor(private val path: String, private val tag: Any) {

        private val params = LinkedHashMap<String, String>()
        private val headers = HashMap<String, String>()

        /**
         * The value is sent as its toString(); null leaves the field out.
         */
        fun addParam(key: String, value: Any?): Request {
            if (value != null) params[key] = value.toString()
            return this
        }

        fun addHeader(key: String, value: Any?): Request {
            if (value != null) headers[key] = value.toString()
            return this
        }

        fun start() = start(BaseResponseEntity::class.java) {}

        fun start(callback: (BaseResponseEntity) -> Unit) = start(BaseResponseEntity::class.java, callback)

        @JvmName("startAs")
        inline fun <reified T : BaseResponseEntity> start(noinline callback: (T) -> Unit) = start(T::class.java, callback)

        /**
         * The callback runs once on the main thread, for success and for every error.
         */
        fun <T : BaseResponseEntity> start(clazz: Class<T>, callback: (T) -> Unit) {
            queue.add(newApiRequest { body, error -> callback(toEntity(clazz, body, error)) })
        }

        /**
         * Blocks until the answer is there: never call it on the main thread.
         */
        fun sync(): BaseResponseEntity {
            val request = newApiRequest { _, _ -> }
            request.requestTimeMs = System.currentTimeMillis()
            return try {
                toEntity(BaseResponseEntity::class.java, request.parse(network.performRequest(request)), null)
            } catch (e: VolleyError) {
                toEntity(BaseResponseEntity::class.java, null, e)
            }
        }

        private fun newApiRequest(listener: (String?, VolleyError?) -> Unit): ApiRequest {
            val allParams = LinkedHashMap<String, String>(globalParams)
            allParams.putAll(params)
            return ApiRequest(Apis.apiHost + path, allParams, headers, listener).also {
                it.setTag(tag)
                it.setRetryPolicy(DisableRetryPolicy(TIMEOUT_MS))
                it.setShouldCache(false)
            }
        }

        /**
         * No answer: REQUEST_FAILED, an empty one: NO_RESPONSE_DATA, one that isn't the model:
         * PARSE_DATA_ERROR; else status "ok" gives NO_ERROR and any other CUSTOM_ERROR.
         */
        private fun <T : BaseResponseEntity> toEntity(clazz: Class<T>, body: String?, error: VolleyError?): T {
            val failure = when {
                error != null || body == null -> ErrorCode.REQUEST_FAILED
                body.isBlank() -> ErrorCode.NO_RESPONSE_DATA
                else -> null
            }
            val entity = if (failure == null) parseOrNull(body!!, clazz) else null
            if (entity == null) {
                return dataParser.parseData("{}", clazz).also {
                    it.requestErrorCode = failure ?: ErrorCode.PARSE_DATA_ERROR
                }
            }
            entity.value = body!!
            entity.requestErrorCode = if (entity.status == "ok") ErrorCode.NO_ERROR else ErrorCode.CUSTOM_ERROR
            // An expired login is handled once for all callers: an alert, then the logout.
            if (entity.errCode == "login_expired") UserHelper.handleLoginExpired()
            return entity
        }

        private fun <T> parseOrNull(body: String, clazz: Class<T>): T? = try {
            dataParser.parseData(body, clazz)
        } catch (e: RuntimeException) {
            null
        }
    }

    private class ApiRequest(
        url: String,
        private val params: Map<String, String>,
        private val headers: Map<String, String>,
        private val listener: (String?, VolleyError?) -> Unit
    ) : com.android.volley.Request<String>(Method.POST, url, null) {

        var requestTimeMs = 0L

        override fun getParams() = params

        override fun getHeaders() = headers

        fun parse(response: NetworkResponse) = String(response.data, Charsets.UTF_8).also {
            RequestLogHelper.onResponse(requestTimeMs, url, System.currentTimeMillis() - requestTimeMs, it)
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> =
            Response.success(parse(response), null)

        override fun deliverResponse(response: String) = listener(response, null)

        override fun deliverError(error: VolleyError) {
            RequestLogHelper.onError(requestTimeMs, url, System.currentTimeMillis() - requestTimeMs, error)
            listener(null, error)
        }
    }
}
