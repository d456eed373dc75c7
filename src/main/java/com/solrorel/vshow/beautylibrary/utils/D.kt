package com.solrorel.vshow.beautylibrary.utils

import android.util.Log

/**
 * Debug log of the beauty library.
 */
object D {

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
