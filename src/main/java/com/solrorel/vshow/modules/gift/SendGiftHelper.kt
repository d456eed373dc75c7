/*
 * Sends a gift by posting to "gift-log/create" with gift id, recipient uid, count and optional
 * text, then passes the response to the caller. When a dialog is given, a successful reply is
 * parsed off the main thread for the sender's coin balance. That balance is applied on the main
 * dispatcher only if its timestamp beats the shared lastTime, so a late reply cannot overwrite a
 * newer balance. A "no_coin" custom error tells the dialog instead.
 */
package com.solrorel.vshow.modules.gift

import com.solrorel.vshow.base.withMainDispatcher
import com.solrorel.vshow.model.GiftList
import com.solrorel.vshow.net.http.BaseResponseEntity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.AsyncTaskUtil
import org.json.JSONObject

object SendGiftHelper {
    const val SEND_GIFT_TAG = "SEND_GIFT"
    private var lastTime = 0L
    fun sendGift(sendGiftDialog:  GiftDialog?, gift: IGift, toUid: Int, sendNumber: Int,  onSendSuccessCallback: (BaseResponseEntity) -> Unit){
        sendGift(sendGiftDialog, gift,"",toUid, sendNumber, onSendSuccessCallback)
    }
    fun sendGift(sendGiftDialog: GiftDialog?, gift: IGift, text: String, toUid: Int, sendNumber: Int, onSendSuccessCallback: (BaseResponseEntity) -> Unit){
        // Only the "gift" type is cast to GiftList.Gift; any other type sends an empty gift_id.
        val giftId = if (IGift.GIFT_TYPE_GIFT == gift.getGiftType()) (gift as GiftList.Gift).id else ""
        val request =Requester.post("gift-log/create", SEND_GIFT_TAG)
                .addParam("gift_id", giftId)
                .addParam("to_uid", toUid)
                .addParam("number", sendNumber)
        // An empty text leaves gift_text out of the request entirely.
        if (text.isNotEmpty()) {
            request.addParam("gift_text", text)
        }
        request.start { response ->
            if (sendGiftDialog != null) {
                if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                    AsyncTaskUtil.executeComputeIntensiveTask {
                        val resultJson = JSONObject(response.value)
                        val msg = resultJson.optJSONObject("msg")
                        // A reply without msg, coin_log or from throws here inside the background
                        // task, so no balance is applied.
                        val createdAtMs = msg!!.optLong("created_at_ms", 0L)
                        val coinLog = resultJson.optJSONObject("coin_log")
                        val from = coinLog!!.optJSONObject("from")
                        val coins = from!!.optString("has_coins")
                        if (createdAtMs > lastTime) { // only apply a balance newer than the last one applied
                            withMainDispatcher {
                                lastTime = createdAtMs
                                sendGiftDialog.updateCoins(coins)
                            }

                        }
                    }
                } else if (response.requestErrorCode == ErrorCode.CUSTOM_ERROR) {
                    if ("no_coin" == response.errCode) {
                        sendGiftDialog.noCoins()
                    }
                }
            }
            // Runs for every response, failed or not, and whether or not a dialog was given.
            onSendSuccessCallback(response)
        }
    }
}
