/*
 * Forwards each grant result unchanged to the wrapped callback.
 */
package com.solrorel.vshow.modules.chat

class RequestVoicePermissionsCallback(private val callback: (Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(isGranted: Boolean) {
        callback(isGranted)
    }
}
