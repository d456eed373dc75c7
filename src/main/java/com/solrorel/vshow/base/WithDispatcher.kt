package com.solrorel.vshow.base

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the block on the main thread and returns its value.
 */
suspend fun <T> withMainDispatcher(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)

/**
 * Runs the block on the compute pool and returns its value.
 */
suspend fun <T> withDefaultDispatcher(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Default, block)

/**
 * Runs the block on the IO pool and returns its value.
 */
suspend fun <T> withIODispatcher(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)
