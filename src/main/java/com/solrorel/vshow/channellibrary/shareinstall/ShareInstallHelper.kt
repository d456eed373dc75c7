/*
 * init does nothing; getInstallParams calls back at once with an empty string, and param starts
 * empty.
 */
package com.solrorel.vshow.channellibrary.shareinstall

import android.content.Context
import android.content.Intent

object ShareInstallHelper {
    var param: String = ""

    fun init(context: Context) {
    }

    fun getInstallParams(intent: Intent, callback: (String) -> Unit) {
        callback("")
    }
}
