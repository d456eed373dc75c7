package com.solrorel.vshow.modules.avchat

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.tencent.liteav.demo.beauty.TXBeautySettingsDialog
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.beautylibrary.WTBeautySettingsDialog
import com.solrorel.vshow.model.RoomUserList
import com.solrorel.vshow.modules.gift.GiftDialog
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeDialog
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.GenderView
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.SelectDialog
import org.json.JSONObject

class AVChatActivity : RootActivity() {

    var remoteUid = 0

    private val roomUserListDatas = ArrayList<RoomUserList.Data>()

    lateinit var giftDialog: GiftDialog
    lateinit var moreDialog: MoreDialog
    var changeChatCoinsDialog: ChangeChatCoinsDialog? = null
    private var closeDialog: SelectDialog? = null
    private var rechargeDialog: RechargeDialog? = null
    var wtBeautySettingsDialog: WTBeautySettingsDialog? = null
    var txBeautySettingsDialog: TXBeautySettingsDialog? = null
    var isHDMode = false

    fun setDisplayUserInfo(uid: Int, ava: String, nic: String, gen: Int, ag: Int, cou: String) {
        ImageLoader.displayImage(this, ava, findViewById<RoundImageView>(R.id.avatar), 168, 168)
        findViewById<RoundImageView>(R.id.avatar).tag = uid
        findViewById<RoundImageView>(R.id.avatar).contentDescription = ava
        findViewById<TextView>(R.id.nickname).text = nic
        findViewById<GenderView>(R.id.gender).setGenderAngAge(gen, ag)
        findViewById<TextView>(R.id.country).text = LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(cou))
        findViewById<ConstraintLayout>(R.id.userInfoLayout).visibility = View.VISIBLE
        AVChatManager.setFloatingWindowAvatar(ava)
    }

    fun closeShowingDialogs() {
        // Both lateinit dialogs must be assigned before this is called, or access throws
        // UninitializedPropertyAccessException.
        if (giftDialog.isShowing) {
            giftDialog.dismiss()
        }
        if (moreDialog.isShowing) {
            moreDialog.dismiss()
        }
        if (wtBeautySettingsDialog != null && wtBeautySettingsDialog!!.isShowing) {
            wtBeautySettingsDialog!!.dismiss()
        }
        if (txBeautySettingsDialog != null && txBeautySettingsDialog!!.isShowing) {
            txBeautySettingsDialog!!.dismiss()
        }
        if (changeChatCoinsDialog != null && changeChatCoinsDialog!!.isShowing) {
            changeChatCoinsDialog!!.dismiss()
        }
        if (closeDialog != null && closeDialog!!.isShowing) {
            closeDialog!!.dismiss()
        }
        // A recharge dialog in the middle of a payment is left open
        if (rechargeDialog != null && !rechargeDialog!!.paying() && rechargeDialog!!.isShowing) {
            rechargeDialog!!.dismiss()
        }
        // This requires the list's adapter to be a RoomUserListAdapter. A null or different
        // adapter makes the cast throw.
        val adapter = findViewById<RecyclerView>(R.id.roomUserList).adapter as RoomUserListAdapter
        adapter.hideUserInfoCard()
    }

    private fun handleMsg(type: String, msg: JSONObject): Boolean {
        // While idle, every message except chat_start is dropped before any type check.
        if (AVChatStatusManager.isIdle && type != "chat_start") {
            return false
        }

        if ("chat_start" == type) {
            val uid = msg.optInt("uid", 0)
            launchWithMainDispatcher {
                handleChatStart(uid)
            }
        }

        if ("info" == type) {
            val data = msg.optJSONObject("data")
            // A message without a data object ends handling here and returns false.
            val uid = data?.optInt("uid", 0) ?: return false
            // The remote user switched their mask mode on or off
            if (uid != PreferencesManager.uid && "open_magisk" == data.optString("key")) {
                launchWithMainDispatcher {
                    // While the local mask button is selected, remote mask changes are ignored
                    // entirely, so neither the overlay nor the toast changes.
                    if (!findViewById<ImageView>(R.id.maskButton).isSelected) {
                        if (data.optInt("value", 0) == 0) {
                            findViewById<ImageView>(R.id.remoteMask).visibility = View.GONE
                            // The overlay follows the remote state in any status, but the toast
                            // only appears while chatting or during an incoming call.
                            if (AVChatStatusManager.isChatting || AVChatStatusManager.isIncoming){
                                ToastUtils.showToast(R.string.other_mask_mode_is_off)
                            }
                        } else {
                            findViewById<ImageView>(R.id.remoteMask).visibility = View.VISIBLE
                            if (AVChatStatusManager.isChatting || AVChatStatusManager.isIncoming){
                                ToastUtils.showToast(R.string.other_mask_mode_is_on)
                            }
                        }
                    }
                }
            }
        }

        if ("chat_end" == type) {
            val data = msg.optJSONObject("data")
            val hint = data?.optString("text") ?: ""
            launchWithMainDispatcher {
                // An empty or missing text skips the toast, but the chat still ends.
                if (hint.isNotEmpty()) {
                    ToastUtils.showToast(hint)
                }
                // remoteUid is read when the block runs, not when the message arrives.
                onChatEnded(remoteUid)
            }
        }

        if ("chat_refuse" == type) {
            launchWithMainDispatcher {
                val data = msg.optJSONObject("data")
                val hint = data?.optString("text") ?: ""
                remoteUserRefuse(hint)
            }
        }

        if ("chat_data" == type) {
            val data = msg.optJSONObject("data")
            if ("hd_mode" == data?.optString("key")) {
                launchWithMainDispatcher {
                    // HD mode is only applied on screens at least 720 pixels wide
                    if (resources.displayMetrics.widthPixels >= 720) {
                        // Any nonzero value turns HD on, and a missing value counts as 0 and turns
                        // it off.
                        isHDMode = (data.optInt("value", 0) != 0)
                        avChatService.setHDMode(true, isHDMode)
                    }
                }
            }
        }
        // Every path through this handler returns false, including the ones that handle the
        // message.
        return false
    }

    private fun handleRoomUserListMsg(msg: JSONObject): Boolean {
        if (!AVChatStatusManager.isSpeedDating) {
            return false
        }
        val roomUserListData = JSONUtil.fromJSON<RoomUserList>(msg, RoomUserList::class.java)
        val uid = PreferencesManager.uid
        // The local user is dropped from the list, so the count excludes self. For example, 5
        // entries including self show a count of 4.
        val temp = roomUserListData.data.filter { it.uid != uid }
        launchWithMainDispatcher {
            roomUserListDatas.clear()
            // The speed-dating state is checked again here because it may have changed before this
            // block ran on the main thread. The list is cleared either way, so stale rows never
            // survive.
            if (temp.isNotEmpty() && AVChatStatusManager.isSpeedDating) {
                findViewById<TextView>(R.id.viewCount).text = getString(R.string._view_count, temp.size.toString())
                roomUserListDatas.addAll(temp)
                findViewById<ConstraintLayout>(R.id.roomUserListLayout).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.roomUserListLayout).visibility = View.GONE
            }
            findViewById<RecyclerView>(R.id.roomUserList).adapter!!.notifyDataSetChanged()
        }
        return false
    }

    private fun onMultiLogin(msg: JSONObject): Boolean {
        val data = msg.optJSONObject("data")
        val deviceId = data?.optString("device_id") ?: ""
        // Logged in on another device
        if (deviceId != PreferencesManager.userLoginDeviceId) {
            hideAndResetAllStates()
        }
        return false
    }
}
