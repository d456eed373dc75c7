/*
 * Volley request queue that passes each request given to add to one replaceable callback, after
 * the superclass has queued it.
 */
package com.solrorel.vshow.net.http

import com.android.volley.Cache
import com.android.volley.Network
import com.android.volley.Request
import com.android.volley.ResponseDelivery

/**
 * 用于监听添加到队列中的网络请求。
 *
 */
class RequestQueue : com.android.volley.RequestQueue {

    constructor(cache: Cache, network: Network, threadPoolSize: Int, delivery: ResponseDelivery)
            : super(cache, network, threadPoolSize, delivery)

    /**
     * Defaults to a no-op. Only one listener is kept, and setting a new one replaces the old.
     */
    private var requestAddListener: (Request<*>)->Unit = {}

    override fun <T : Any?> add(request: Request<T>): Request<T> {
        val newRequest = super.add(request)
        // Runs on the thread that called add.
        requestAddListener(newRequest)
        return newRequest
    }

    fun setRequestAddListener(listener: (Request<*>)->Unit) {
        requestAddListener = listener
    }

}
