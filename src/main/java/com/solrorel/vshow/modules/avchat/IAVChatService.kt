/*
 * Declares the contract for an audio/video call service. Callers register a Listener and the two
 * preview containers, then drive a call through call, preview, camera, mic, mute, room-message and
 * stream methods, and end it with hangUp or destroy.
 */
package com.solrorel.vshow.modules.avchat

import android.widget.FrameLayout
import org.json.JSONObject

interface IAVChatService {

    interface Listener {
        fun onLocalPreviewSuccess()
        fun onRemotePreviewSuccess()
        fun onCallFailed()
    }

    fun setListener(listener: Listener)
    fun setPreviewLayouts(localPreviewLayout: FrameLayout, remotePreviewLayout: FrameLayout)
    fun setAudioFrameListener(listener: ((bytes: ByteArray, size: Int, type: Int) -> Unit)?)
    fun setRoomMsgReceiver(receiver: ((userId: Int, msg: String) -> Unit)?)

    /**
     * params is a vararg of Any?, so any extra call arguments are untyped and each may be null.
     */
    fun call(roomId: Int, userId: Int, vararg params: Any?)
    fun destroy()
    fun onPause()
    fun onResume()
    fun startLocalPreview()
    fun stopLocalPreview()
    fun startRemotePreview(userId: Int)
    fun stopRemotePreview(userId: Int)
    fun switchCamera()
    fun micOff(off: Boolean)
    fun hangUp()
    fun mute(mute: Boolean)
    fun sendRoomMsg(msgId: Int, msg: String)
    fun setHDMode(remote: Boolean, hdMode: Boolean)
    fun startPublishCDNStream()
    fun stopPublishCDNStream()

    /**
     * A gift message (chat message with data_type "gift") that the remote user sent during the
     * call.
     */
    fun onGiftMsg(msg: JSONObject)
}
