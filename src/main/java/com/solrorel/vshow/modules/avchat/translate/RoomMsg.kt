/*
 * Decoded room message: type, sender uid, avatar, text and millisecond creation time.
 */
package com.solrorel.vshow.modules.avchat.translate

data class RoomMsg(
    val type: String,
    val uid: Int,
    val avatar: String,
    val content: String = "",
    val createdAtMs: Long, //ms
)
