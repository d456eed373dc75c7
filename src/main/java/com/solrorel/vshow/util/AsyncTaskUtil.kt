/*
 * Launches work on Default, IO or Main from GlobalScope, so the coroutines are bound to no
 * lifecycle, and each launcher returns its Job. AsyncTask pairs a task returning a value with a
 * dispatcher choice.
 */
package com.solrorel.vshow.util

import com.solrorel.vshow.base.withDefaultDispatcher
import com.solrorel.vshow.base.withIODispatcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object AsyncTaskUtil{

    fun executeComputeIntensiveTask(work: suspend () -> Unit) = GlobalScope.launch(Dispatchers.Default) { work() }

    fun executeIOIntensiveTask(work: suspend () -> Unit) = GlobalScope.launch(Dispatchers.IO) { work() }

    fun executeMainIntensiveTask(work: suspend () -> Unit) = GlobalScope.launch(Dispatchers.Main) { work() }

    // dispatcher: 0 runs the task on the default dispatcher, anything else on IO
    class AsyncTask<T>(private val dispatcher: Int, private val task: () -> T) {

        /**
         * Nothing runs until result() is called; each call launches a new coroutine on Main, runs
         * task again and passes its value to the callback there.
         */
        fun result(result: suspend (T) -> Unit) = GlobalScope.launch(Dispatchers.Main) { val r = if(dispatcher==0) withDefaultDispatcher { task() } else withIODispatcher { task() }; result(r) }

    }

    fun <T> runComputeIntensiveTask(work: () -> T) = AsyncTask(0, work)

    fun <T> runIOIntensiveTask(work: () -> T) = AsyncTask(1, work)

}
