/*
 * Runs the in-call loop for a video chat. Each one-second pass may send a "coin/chat-in" request
 * and then refreshes the call-duration label. The loop shares three mutable refs with
 * ChatInCheckCallback: continueWhile stops the loop, sec holds the elapsed seconds and loop
 * controls whether seconds are counted. Only the first request can be flagged as a new room, and
 * only when no initial delay was asked for.
 */
package com.solrorel.vshow.modules.avchat

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.ChatIn
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Polls "coin/chat-in" every 3 seconds (ChatInCheckCallback applies each answer) and ticks the
 * call timer every second until the server ends the chat.
 */
suspend fun AVChatActivity.startChatInCheck(delayChatInCheck: Boolean, toUid: Int) {
    if (delayChatInCheck) {
        delay(3000L)
    }
    var newRoom = !delayChatInCheck
    val sec = Ref.IntRef()
    sec.element = -1
    var dateFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA).apply { timeZone = java.util.TimeZone.getTimeZone("GMT+08:00") }
    val continueWhile = Ref.BooleanRef()
    continueWhile.element = true
    val loop = Ref.IntRef()
    loop.element = 0
    // Starting at 3 makes the first pass send at once. After each send it resets to 0, and the +1
    // at the end of each pass brings it back to 3 three passes later.
    var maxWaitingLoop = 3

    while (continueWhile.element) {
        if (maxWaitingLoop == 3) {
            // 3秒钟去执行请求
            post(this@startChatInCheck, "coin/chat-in").addParam("type", "video")
                .addParam("to_uid", toUid)
                .addParam("new", if (newRoom) 1 else 0)
                .addParam("room_id", roomId)
                .addParam("answer", answer)
                .addParam("is_hd", if (isHDMode) 1 else 0)
                .addParam("t", System.currentTimeMillis())
                .addParam(
                    "created_from",
                    if (createdFrom.isNotEmpty()) createdFrom else null
                )
                .start(ChatIn::class.java, ChatInCheckCallback(this, toUid, loop, sec, continueWhile))
            maxWaitingLoop = 0
            newRoom = false
        }
        // 一秒钟更新一次 UI
        if (sec.element >= 0) {
            findViewById<TextView>(R.id.callDuration).text =
                dateFormat.format(Date(sec.element * 1000L - 8L * 60 * 60 * 1000))
            if (loop.element == 0) {
                sec.element++
            }
            if (findViewById<TextView>(R.id.callDuration).visibility != View.VISIBLE) {
                findViewById<TextView>(R.id.waitHint).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.loading).visibility =
                    View.INVISIBLE
                findViewById<TextView>(R.id.callDuration).visibility = View.VISIBLE
            }
        }
        maxWaitingLoop += 1
        delay(1000L)
    }
}
