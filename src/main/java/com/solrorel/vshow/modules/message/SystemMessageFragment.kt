package com.solrorel.vshow.modules.message

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.InteractiveOverview
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.MessageManager
import com.solrorel.vshow.modules.chat.presenter.IndexMsgPresenter
import com.solrorel.vshow.modules.main.ChatStatusDialog
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.msgservice.MsgService
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.DateFormatUtil
import kotlinx.android.synthetic.main.fragment_system_message.*

/**
 * The notices page of the message tab: the system notices conversation, the interaction notices
 * (likes and comments), the date sign-up notices and the state of the message connection. Its
 * unread total goes to the message tab.
 */
class SystemMessageFragment : BaseFragment() {

    private lateinit var presenter: IndexMsgPresenter
    private var interactUnreadCount = 0
    private var applyUnreadCount = 0
    private var chatStatusDialog: ChatStatusDialog? = null

    private val connectionStatusCallback: (Boolean) -> Unit = { connected ->
        launchWithMainDispatcher {
            if (view != null) {
                showConnectionStatus(connected)
            }
            chatStatusDialog?.onConnectionStatusChanged(connected)
        }
    }

    override val layoutId: Int = R.layout.fragment_system_message

    override fun initView() {
        presenter = IndexMsgPresenter(this)
        systemNoticeLayout.onClick {
            ChatActivity.to(requireActivity(), 0, "", getString(R.string.msg_system_notice))
        }
        interactNoticeLayout.onClick {
            startActivity(Intent(requireActivity(), InteractNoticeActivity::class.java))
        }
        applyNoticeLayout.onClick {
            startActivity(Intent(requireActivity(), ApplyDateNoticeActivity::class.java))
        }
        connectionLayout.onClick {
            showChatStatusDialog()
        }
        MsgCenter.registerMsgProviderConnectionStatusChangedCallback(connectionStatusCallback)
        showConnectionStatus(MsgCenter.isMsgProviderConnected())
        showSystemNotice()
        getOverview()
    }

    override fun onResume() {
        super.onResume()
        getOverview()
    }

    override fun onDestroy() {
        if (this::presenter.isInitialized) {
            presenter.stop()
            MsgCenter.unRegisterMsgProviderConnectionStatusChangedCallback(connectionStatusCallback)
        }
        super.onDestroy()
    }

    /**
     * -2: the interaction notices changed; anything else: the conversations did.
     */
    fun updateMessageList(index: Int) {
        launchWithMainDispatcher {
            if (view == null) return@launchWithMainDispatcher
            if (index == -2) {
                getOverview()
            } else {
                showSystemNotice()
            }
        }
    }

    private fun showSystemNotice() {
        val systemMessage = MessageManager.getInstance().systemMessage
        systemNoticeContent.text = if (systemMessage == null || systemMessage.content.isEmpty()) {
            getString(R.string.no_notice_message)
        } else {
            systemMessage.content
        }
        systemNoticeTime.text = if (systemMessage != null && systemMessage.date > 0) DateFormatUtil.format(systemMessage.date) else ""
        showCount(systemNoticeUnread, systemMessage?.unReadCount ?: 0)
        reportUnreadCount()
    }

    private fun getOverview() {
        post(Apis.SYSTEM_MESSAGE).start(InteractiveOverview::class.java) {
            if (it.requestErrorCode == ErrorCode.NO_ERROR && view != null) {
                it.data.forEach { item ->
                    when (item.type) {
                        "interactive" -> {
                            interactUnreadCount = item.unreadCount
                            interactNoticeContent.text = item.content
                            interactNoticeTime.text = item.createdTime
                            showCount(interactNoticeUnread, item.unreadCount)
                        }
                        "apply_msg" -> {
                            applyUnreadCount = item.unreadCount
                            applyNoticeContent.text = item.content
                            applyNoticeTime.text = item.createdTime
                            showCount(applyNoticeUnread, item.unreadCount)
                        }
                    }
                }
                reportUnreadCount()
            }
        }
    }

    private fun reportUnreadCount() {
        val systemUnreadCount = MessageManager.getInstance().systemMessage?.unReadCount ?: 0
        (activity as? MainActivity)?.refreshMsgTab(systemUnreadCount + interactUnreadCount + applyUnreadCount)
    }

    private fun showConnectionStatus(connected: Boolean) {
        connectionStatus.setText(if (connected) R.string.msg_provider_online else R.string.msg_provider_offline)
    }

    /**
     * Asks the server whether this device is the one that receives calls, then shows the
     * connection sheet: reconnect restarts the message service; on another device the user can
     * make this one receive all messages.
     */
    private fun showChatStatusDialog() {
        val activity = requireActivity()
        UserHelper.getLoginDeviceStatus(activity) { status ->
            val dialog = ChatStatusDialog(activity)
            dialog.setOnDismissListener { chatStatusDialog = null }
            chatStatusDialog = dialog
            dialog.show(MsgCenter.isMsgProviderConnected(), status != UserHelper.LOGIN_DEVICE_STATUS_AUXILIARY) { action ->
                when (action) {
                    ChatStatusDialog.ACTION_RESTART_MSG_SERVICE ->
                        MsgCenter.sendIntent(Intent(MsgService.ACTION_KILL_PROCESS))
                    ChatStatusDialog.ACTION_CHAT_STATUS_CHANGE_TO_RECEIVE_ALL_MSG -> {
                        UserHelper.uploadDeviceInfo(activity)
                        UserHelper.getLoginDeviceStatus(activity)
                    }
                }
            }
        }
    }

    private fun showCount(badge: TextView, count: Int) {
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
        badge.text = if (count > 99) "99+" else count.toString()
    }
}
