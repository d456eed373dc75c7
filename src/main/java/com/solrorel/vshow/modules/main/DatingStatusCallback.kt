/*
 * Handles the dating-status response by offering to restore an unfinished video chat, and starts
 * the automatic video-chat pop-up on each branch. On success the JSON is parsed off the main
 * thread, and all UI work hops back through withMainDispatcher. A missing room or peer id skips
 * the dialog. Otherwise a SelectDialog lets the user restore the call or report it ended before
 * the pop-up starts.
 */
package com.solrorel.vshow.modules.main

import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithDefaultDispatcher
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.withMainDispatcher
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.avchat.AutoPopVideoChatManager
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.widgets.SelectDialog
import org.json.JSONObject

class DatingStatusCallback(private val activity: MainActivity) : (BaseResponseEntity) -> Unit {
    override fun invoke(it: BaseResponseEntity) {
        // A failed request skips parsing and goes straight to starting the pop-up at the bottom.
        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
            launchWithDefaultDispatcher(activity) {
                // A missing "dating_status" object becomes an empty one, so each optInt below
                // falls back to 0.
                val dating_status = JSONObject(it.value).optJSONObject("dating_status")
                        ?: JSONObject()
                val room_id = dating_status.optInt("room_id", 0)
                val to_user_id = dating_status.optInt("to_user_id", 0)
                val answer = dating_status.optInt("answer", 0)
                // Either id at 0 means there is nothing to restore. For example,
                // {"dating_status":{"room_id":12}} leaves to_user_id at 0 and skips the dialog.
                if (room_id == 0 || to_user_id == 0) {
                    withMainDispatcher {
                        AutoPopVideoChatManager.start()
                    }
                } else {
                    // The dialog must be built and shown on the main thread, not the default
                    // dispatcher that did the parsing.
                    withMainDispatcher {
                        SelectDialog.Builder(activity)
                                .setTitle(R.string.prompt)
                                .setMessage(R.string.restore_video_chat_hint)
                                .setPositiveButtonText(R.string.restore)
                                .setListener { posi, negi ->
                                    when (posi) {
                                        0 -> {
                                            // Rejoins the call with the parsed ids and answer flag
                                            // before resuming the pop-up.
                                            AVChatManager.restoreCall(activity, room_id, to_user_id, answer)
                                            AutoPopVideoChatManager.start()
                                        }

                                        -1,
                                        1 -> {
                                            // Values -1 and 1 both report the video chat as ended
                                            // to the server, with a timestamp, the answer flag and
                                            // the peer id. No response is handled here.
                                            post(activity, "coin/chat-end")
                                                    .addParam("t", System.currentTimeMillis())
                                                    .addParam("type", "video")
                                                    .addParam("answer", answer)
                                                    .addParam("to_uid", to_user_id)
                                                    .start()
                                            AutoPopVideoChatManager.start()
                                        }

                                        else -> {
                                            // Any other listener value only resumes the pop-up.
                                            AutoPopVideoChatManager.start()
                                        }
                                    }
                                }
                                .build()
                                .show()
                    }
                }
            }
        } else {
            AutoPopVideoChatManager.start()
        }
    }
}
