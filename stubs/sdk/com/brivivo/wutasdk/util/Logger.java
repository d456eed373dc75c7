// Stand-in for the brivivo WuTa face-beauty SDK (vendor engine, native library not available
// here). This file: the SDK's log.
package com.brivivo.wutasdk.util;

import android.util.Log;

/**
 * Writes SDK messages to the Android log under the tag "WTSDK".
 */
public final class Logger {

    private Logger() {}

    public static void log(String message) {
        Log.d("WTSDK", message);
    }
}
