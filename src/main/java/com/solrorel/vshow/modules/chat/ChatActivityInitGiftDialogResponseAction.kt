/*
 * Handles the server reply to a gift sent from the gift dialog. On success it parses the reply's
 * msg object into a GiftLog on the default dispatcher. It then switches to the main dispatcher to
 * add the gift to the chat, play it in the effect view when combo is 0, and clear and dismiss the
 * dialog. On an error code the dialog stays open with its text.
 */
package com.solrorel.vshow.modules.chat

import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithDefaultDispatcher
import com.solrorel.vshow.base.withMainDispatcher
import com.solrorel.vshow.model.GiftLog
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.widgets.GiftEffectView
import org.json.JSONObject

internal class ChatActivityInitGiftDialogResponseAction(private val self: ChatActivity) :
    (BaseResponseEntity) -> Unit {

    override fun invoke(resp: BaseResponseEntity) {
        if (resp.requestErrorCode == ErrorCode.NO_ERROR) {

            self.launchWithDefaultDispatcher {
                // The !! throws if the reply has no msg object, and the dialog is then left open.
                val jsonMsgData = JSONObject(resp.value).optJSONObject("msg")!!
                val giftData = JSONUtil.fromJSON(jsonMsgData, GiftLog::class.java)
                withMainDispatcher {
                    self.sendTextAndGift(giftData)
                    if (giftData.data.combo == 0)
                        self.findViewById<GiftEffectView>(R.id.chatGiftEffectView).addGiftLog(giftData)
                    self.giftDialog.clearText()
                    self.giftDialog.dismiss()
                }
            }
        }
    }
}
