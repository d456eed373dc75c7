package com.solrorel.vshow.base

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The scope of the activity behind owner (an Activity, a Fragment, a View or a Context that wraps
 * an activity), cancelled when that activity is destroyed; other owners get the global scope.
 */
private fun scopeOf(owner: Any?): CoroutineScope {
    val activity = when (owner) {
        is Activity -> owner
        is Fragment -> owner.activity
        is View -> owner.context
        else -> owner
    }.let { context ->
        var c = context
        while (c !is Activity && c is ContextWrapper) c = c.baseContext
        c as? Activity
    }
    return activity?.let { ActivityList.getCoroutineScope(it) } ?: GlobalScope
}

private fun launchIn(owner: Any?, dispatcher: CoroutineDispatcher, block: suspend CoroutineScope.() -> Unit): Job =
    scopeOf(owner).launch(dispatcher, block = block)

/**
 * Runs the block on the main thread, in the receiver's activity scope.
 */
fun Any.launchWithMainDispatcher(block: suspend CoroutineScope.() -> Unit): Job = launchIn(this, Dispatchers.Main, block)

@JvmName("launchWithMainDispatcherOf")
fun launchWithMainDispatcher(owner: Any?, block: suspend CoroutineScope.() -> Unit): Job = launchIn(owner, Dispatchers.Main, block)

/**
 * Runs the block on the compute pool, in the receiver's activity scope.
 */
fun Any.launchWithDefaultDispatcher(block: suspend CoroutineScope.() -> Unit): Job = launchIn(this, Dispatchers.Default, block)

@JvmName("launchWithDefaultDispatcherOf")
fun launchWithDefaultDispatcher(owner: Any?, block: suspend CoroutineScope.() -> Unit): Job = launchIn(owner, Dispatchers.Default, block)

/**
 * Runs the block on the IO pool, in the receiver's activity scope.
 */
fun Any.launchWithIODispatcher(block: suspend CoroutineScope.() -> Unit): Job = launchIn(this, Dispatchers.IO, block)
