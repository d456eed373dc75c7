/*
 * Sends a gift to chatUid. On success, it parses the returned GiftLog on the default dispatcher
 * and then updates the UI on the main dispatcher. lastGiftLog on ChatActivity is shared state: it
 * decides whether a new combo log is shown, and it is replaced after every successful send.
 */
package com.solrorel.vshow.modules.chat

import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithDefaultDispatcher
import com.solrorel.vshow.base.withMainDispatcher
import com.solrorel.vshow.model.GiftLog
import com.solrorel.vshow.modules.gift.IGift
import com.solrorel.vshow.modules.gift.SendGiftHelper
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.widgets.GiftEffectView

import org.json.JSONObject

class GiftSendHandler(private val chatActivity: ChatActivity) : (IGift, Int) -> Unit {

    override fun invoke(gift: IGift, msgCount: Int) {
        SendGiftHelper.sendGift(chatActivity.giftDialog, gift, chatActivity.chatUid, msgCount) {
            // On any error code the callback does nothing.
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                chatActivity.launchWithDefaultDispatcher {
                    val jsonObject = JSONObject(it.value)
                    // The response must hold a "msg" object; otherwise the !! throws inside the
                    // coroutine.
                    val giftLog = JSONUtil.fromJSON(jsonObject.optJSONObject("msg")!!, GiftLog::class.java)
                    withMainDispatcher {
                        val lastGiftLog = chatActivity.lastGiftLog
                        // A combo log with a lower count than the last one of the same message is not shown again
                        if (lastGiftLog == null ||
                                lastGiftLog.data.combo == 0 ||
                                lastGiftLog.msgId != giftLog.msgId ||
                                lastGiftLog.data.number <= giftLog.data.number) {
                            // For example, if the last log had the same msgId, a nonzero combo and
                            // number 5, a new log with number 3 is skipped, while one with number
                            // 5 or more is sent.
                            chatActivity.sendGift(giftLog)
                        }

                        // This is updated even when the log was skipped, so the next comparison
                        // uses the newest log.
                        chatActivity.lastGiftLog = giftLog
                        // The effect view only receives logs whose data_type is "gift" and whose
                        // combo is 0.
                        if ("gift" == giftLog.data.data_type && giftLog.data.combo == 0) {
                            chatActivity.findViewById<GiftEffectView>(R.id.chatGiftEffectView).addGiftLog(giftLog)
                        }
                    }
                }
            }
        }
    }

}
