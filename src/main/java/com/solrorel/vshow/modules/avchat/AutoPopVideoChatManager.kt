/*
 * Periodically polls the server and, while the user is logged in and the call status is idle,
 * replays a server-supplied user as a repeated "chat_to" incoming-call intent. A Handler message
 * with what 200 triggers popVideoChat. start schedules the first poll after 60 s, and each
 * response reschedules it: after interval seconds when state is nonzero, after 10 s on an error or
 * a uid change, and not at all when state is 0. The payload is built and compressed on a compute
 * task, then a job broadcasts it every 3 s until displayTime runs out. popGeneration, bumped by
 * cancelAutoChatTo, discards payloads that were prepared before a cancel.
 */
package com.solrorel.vshow.modules.avchat

import android.content.Intent
import android.os.Handler
import com.solrorel.vshow.model.PopVideoChat
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.AsyncTaskUtil
import com.solrorel.vshow.util.OtherUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.json.JSONObject

object AutoPopVideoChatManager {
    /**
     * The Callback constructor binds the handler to the looper of the thread that first
     * initializes this object, and every message, whatever its what, triggers a poll.
     */
    private val handler =
        Handler(Handler.Callback {
            popVideoChat()
            true
        })
    private var job: Job? = null
    /**
     * Stamp that is compared after the compress step so that a cancel in between drops the pending
     * broadcast.
     */
    private var popGeneration = 0

    fun start() {
        stop()
        // stop runs first so that repeated start calls leave exactly one poll queued, 60000 ms
        // out.
        handler.sendEmptyMessageDelayed(200, 60 * 1000.toLong())
    }

    fun stop() {
        cancelAutoChatTo()
        handler.removeMessages(200)
    }

    fun cancelAutoChatTo() {
        // Incrementing makes any block already posted by popVideoChat see a mismatched generation
        // and return.
        popGeneration++
        job?.cancel()
        job = null
    }

    private fun popVideoChat() {
        if (UserHelper.isLogin()) {
            // The uid is captured before the request so that isValid can detect a logout or
            // account switch while the request is in flight.
            val uid = PreferencesManager.uid
            Requester.post("room/pop-video-chat", "popVideoChat")
                .start(
                    PopVideoChat::class.java
                ) { response ->
                    if (response.requestErrorCode == ErrorCode.NO_ERROR && isValid(
                            uid
                        )
                    ) {
                        // When state is 0, nothing is rescheduled, so polling stops until start is
                        // called again.
                        if (response.popParam.state != 0) {
                            handler.removeMessages(200)
                            handler.sendEmptyMessageDelayed(
                                200,
                                response.popParam.interval * 1000L
                            )
                            if (AVChatStatusManager.isIdle) {
                                // Converted from seconds to ms; with displayTime 10 the loop sends
                                // at 10000, 7000, 4000 and 1000 ms remaining, for 4 intents in
                                // total.
                                var remainingDisplayTime =
                                    response.popParam.displayTime * 1000
                                val generation = popGeneration
                                AsyncTaskUtil.executeComputeIntensiveTask {
                                    val bs: ByteArray =
                                        OtherUtil.compressString(
                                            generateChatTo(
                                                response.value
                                            )
                                        )
                                    handler.post {
                                    // Runs on the handler's thread, which also serializes access
                                    // to job with the other posted work.
                                    if (generation != popGeneration) return@post
                                    job?.cancel()
                                    job = AsyncTaskUtil.executeMainIntensiveTask {
                                        // The status is checked again because a call may have
                                        // started while the payload was being compressed.
                                        if (!AVChatStatusManager.isIdle) {
                                            job = null
                                            return@executeMainIntensiveTask
                                        }
                                        // Re-send the incoming call every 3 seconds until the display time runs out
                                        while (remainingDisplayTime > 0 && isValid(
                                                uid
                                            )
                                        ) {
                                            val intent =
                                                Intent("autoVideoCall").putExtra(
                                                    "msg",
                                                    bs
                                                )
                                            MsgCenter.sendIntent(intent)
                                            delay(3000)
                                            remainingDisplayTime -= 3000
                                        }
                                        // Cleared after the loop so that a finished job is not
                                        // kept or cancelled later.
                                        job = null
                                    }
                                    }
                                }
                            }
                        }
                    } else {
                        // Covers request errors and logout or uid changes: retry in 10 s.
                        handler.removeMessages(200)
                        handler.sendEmptyMessageDelayed(200, 10 * 1000.toLong())
                    }
                }
        }
    }

    private fun generateChatTo(json: String): String {
        // Requires a user_data object; if it is absent, !! throws inside the compute task and
        // nothing is broadcast.
        val userData = JSONObject(json).optJSONObject("user_data")!!
        val chatData = JSONObject()
        chatData.put("mtime", 3900)
        // The stream URL is prefix, stream_id and suffix joined, and any missing part becomes
        // empty.
        chatData.put(
            "lu",
            userData.optString("live_play_prefix", "")
                .toString() + userData.optString("stream_id", "")
                .toString() + userData.optString(
                "live_play_suffix",
                ""
            )
        )

        chatData.put("nickname", userData.optString("nickname", ""))
        chatData.put("avatar", userData.optString("avatar", ""))
        chatData.put("age", userData.optInt("age", 0))
        chatData.put("gender", userData.optInt("gender", 0))
        chatData.put("country", userData.optString("country", ""))
        chatData.put("dating_cover", userData.optString("dating_cover", ""))
        chatData.put("magisk_state", userData.optInt("magisk_state", 0))
        chatData.put("room_id", userData.optInt("room_id", 0))
        val root = JSONObject()
        root.put("data", chatData)
        root.put("type", "chat_to")
        // The sender uid is filled from room_id and falls back to 0 when it is absent.
        root.put("uid", userData.optInt("room_id"))
        return root.toString()
    }

    /**
     * True only while someone is logged in and it is the same uid that was captured when polling
     * began.
     */
    private fun isValid(beforeUid: Int): Boolean =
        UserHelper.isLogin() && beforeUid == PreferencesManager.uid

}
