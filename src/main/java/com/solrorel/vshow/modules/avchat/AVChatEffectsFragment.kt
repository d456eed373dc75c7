/*
 * Shows gift animations during an audio or video call. Gift messages arrive either through
 * msgReceiver, which is registered with MsgCenter for "text" messages, or through onGiftMsg. Both
 * are parsed into a GiftLog and sent to SmallGiftEffectView when combo is nonzero, otherwise to
 * GiftEffectView. onChatStarted stores the remote uid that filters incoming messages and registers
 * the receiver, onChatPause and onChatResume toggle that registration, and onChatEnded
 * unregisters, resets the uid to 0, cancels queued effects and mutes. Every view lookup goes
 * through requireView, so these calls need the fragment's view to exist.
 */
package com.solrorel.vshow.modules.avchat

import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.model.GiftLog
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.widgets.GiftEffectView
import com.solrorel.vshow.widgets.SmallGiftEffectView
import org.json.JSONObject

class AVChatEffectsFragment : BaseFragment() {
    private var remoteUid = 0
    /**
     * Accepts a message only when data.data_type is "gift" and the top-level uid equals remoteUid;
     * it returns false in every case.
     */
    private val msgReceiver: (String, String, JSONObject) -> Boolean = { _, _, msg ->
        val data = msg.optJSONObject("data")
        if ("gift" == data?.optString("data_type")
            && remoteUid == msg.optInt("uid", 0)
        ) {
            val giftLog = JSONUtil.fromJSON(msg, GiftLog::class.java)
            // Parsing happens on the receiver's calling thread, and only the view update is handed
            // to launchWithMainDispatcher.
            launchWithMainDispatcher {
                addGiftLog(giftLog)
            }
        }
        false
    }

    override val layoutId = R.layout.fragment_avchat_effects

    override fun initView() {
    }


    fun addGiftLog(giftLog: GiftLog) {
        // A nonzero combo, for example 3, goes to the small effect view; a combo of 0 plays the
        // full effect.
        if (giftLog.data.combo != 0) {
            requireView().findViewById<SmallGiftEffectView>(R.id.smallGiftEffectView).addGiftLog(giftLog)
        } else {
            requireView().findViewById<GiftEffectView>(R.id.giftEffectView).addGiftLog(giftLog)
        }
    }

    /**
     * Plays a gift message (chat message with data_type "gift") that the call screen routes here.
     */
    fun onGiftMsg(msg: JSONObject) {
        addGiftLog(JSONUtil.fromJSON(msg, GiftLog::class.java))
    }

    fun onChatStarted(remoteUid: Int, mute: Boolean) {
        this.remoteUid = remoteUid
        requireView().findViewById<GiftEffectView>(R.id.giftEffectView).setRemoteUid(remoteUid)
        requireView().findViewById<SmallGiftEffectView>(R.id.smallGiftEffectView).setRemoteUid(remoteUid)
        // Registers the receiver only after both views know the uid, then applies the requested
        // mute state.
        onChatResume()
        mute(mute)
    }

    fun onChatResume() {
        MsgCenter.registerMsgReceiver(msgReceiver, "text")
    }

    fun onChatPause() {
        MsgCenter.unRegisterMsgReceiver(msgReceiver)
    }

    fun onChatEnded() {
        onChatPause()
        remoteUid = 0
        requireView().findViewById<GiftEffectView>(R.id.giftEffectView).setRemoteUid(0)
        // Resets the uid before cancelling.
        requireView().findViewById<GiftEffectView>(R.id.giftEffectView).cancelAll()

        requireView().findViewById<SmallGiftEffectView>(R.id.smallGiftEffectView).setRemoteUid(0)
        requireView().findViewById<SmallGiftEffectView>(R.id.smallGiftEffectView).cancelAll()
        mute(true)

    }

    /**
     * Only GiftEffectView is muted; SmallGiftEffectView is left unchanged.
     */
    fun mute(mute: Boolean) {
        requireView().findViewById<GiftEffectView>(R.id.giftEffectView).mute(mute)
    }
}
