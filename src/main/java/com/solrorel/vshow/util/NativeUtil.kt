/*
 * Loads the vshow-native library on first access and exposes its native map-to-string function.
 */
package com.solrorel.vshow.util

object NativeUtil {
    init {
        System.loadLibrary("vshow-native")
    }

    external fun encryptionMap(map: Map<String, String>): String
}
