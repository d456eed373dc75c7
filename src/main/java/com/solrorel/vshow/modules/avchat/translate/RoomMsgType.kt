/*
 * Fixed string values for the type field carried in room message JSON.
 */
package com.solrorel.vshow.modules.avchat.translate

object RoomMsgType {
    const val TYPE_TRANSLATE_STARTED = "transStarted"
    const val TYPE_TRANSLATE_STOPPED = "transStopped"
    const val TYPE_TRANSLATE_CONTENT = "transContent"
}
