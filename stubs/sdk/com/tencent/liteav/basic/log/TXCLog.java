package com.tencent.liteav.basic.log;

import android.util.Log;

/**
 * Stand-in for the Tencent LiteAV SDK log, which in the SDK is written by ARM native code that
 * can't load on the JVM: writes to the Android log.
 */
public class TXCLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
