package com.solrorel.vshow.base

import com.solrorel.vshow.net.http.Requester

/**
 * A request to the API path, owned by the receiver: Requester.cancelAll(receiver) drops it.
 */
fun Any.post(path: String): Requester.Request = Requester.post(path, this)

/**
 * A request to the API path, owned by owner.
 */
@JvmName("postOwnedBy")
fun post(owner: Any, path: String): Requester.Request = Requester.post(path, owner)
