/*
 * Routes app logging through one ILog chosen when the object loads. With ReleaseLog chosen, every
 * level and printStackTrace does nothing. DebugLog instead forwards each call to android.util.Log
 * or Throwable.printStackTrace, turning messages into text with toString.
 */
package com.solrorel.vshow.util

object Log {
    /**
     * This is the only place the implementation is chosen, and as a val it stays fixed for the
     * process.
     */
    private val log: ILog = ReleaseLog()

    fun i(tag: String, msg: String) {
        log.i(tag, msg)
    }

    fun d(tag: String, msg: String) {
        log.d(tag, msg)
    }

    fun e(tag: String, msg: String) {
        log.e(tag, msg)
    }

    fun w(tag: String, msg: String) {
        log.w(tag, msg)
    }


    fun printStackTrace(tr: Throwable) {
        log.printStackTrace(tr)
    }

    private interface ILog {
        fun i(tag: String, msg: Any)
        fun d(tag: String, msg: Any)
        fun e(tag: String, msg: Any)
        fun w(tag: String, msg: Any)
        fun printStackTrace(tr: Throwable)
    }

    private class DebugLog : ILog {
        override fun i(tag: String, msg: Any) {
            android.util.Log.i(tag, msg.toString())
        }

        override fun d(tag: String, msg: Any) {
            android.util.Log.d(tag, msg.toString())
        }

        override fun e(tag: String, msg: Any) {
            android.util.Log.e(tag, msg.toString())
        }

        override fun w(tag: String, msg: Any) {
            android.util.Log.w(tag, msg.toString())
        }

        override fun printStackTrace(tr: Throwable) {
            tr.printStackTrace()
        }
    }

    /**
     * Drops every message and throwable, so nothing from these calls reaches logcat.
     */
    private class ReleaseLog : ILog {
        override fun i(tag: String, msg: Any) {
        }

        override fun d(tag: String, msg: Any) {
        }

        override fun e(tag: String, msg: Any) {
        }

        override fun w(tag: String, msg: Any) {
        }

        override fun printStackTrace(tr: Throwable) {
        }
    }
}
