package com.solrorel.vshow.modules.main

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.modules.chat.MessageManager
import com.solrorel.vshow.modules.chat.presenter.IndexMsgPresenter
import com.solrorel.vshow.modules.message.MessageFragment
import com.solrorel.vshow.modules.message.SystemMessageFragment
import com.solrorel.vshow.widgets.SelectDialog
import kotlinx.android.synthetic.main.fragment_index_msg.*

/**
 * The message tab: the conversations and the notices pages, each with its unread count, and the
 * total on the main screen's tab badge.
 */
class IndexMsgFragment : BaseFragment() {

    private val messageFragment = MessageFragment()
    private val systemMessageFragment = SystemMessageFragment()
    private lateinit var presenter: IndexMsgPresenter

    /**
     * Unread notices, as reported by the notices page.
     */
    private var sysUnreadCount = 0

    override val layoutId: Int = R.layout.fragment_index_msg

    override fun initView() {
        presenter = IndexMsgPresenter(this)
        msgViewPager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = 2

            override fun getItem(position: Int): Fragment =
                if (position == 0) messageFragment else systemMessageFragment
        }
        msgViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectTab(position)
            }
        })
        msgChatTab.onClick { msgViewPager.currentItem = 0 }
        msgNoticeTab.onClick { msgViewPager.currentItem = 1 }
        msgReadAll.onClick {
            SelectDialog.Builder(requireActivity())
                .setMessage(R.string.msg_read_all_sure)
                .setListener { index, _ ->
                    if (index == 0) {
                        MessageManager.getInstance().readAll()
                    }
                }
                .build()
                .show()
        }
        selectTab(0)
        updateUnreadCount()
    }

    override fun onDestroy() {
        if (this::presenter.isInitialized) {
            presenter.stop()
        }
        super.onDestroy()
    }

    /**
     * Shows the conversations again and pulls the latest from the server.
     */
    fun attachView() {
        if (view == null) return
        msgViewPager.currentItem = 0
        messageFragment.refresh()
    }

    /**
     * The conversation list changed: the unread counts are shown again.
     */
    fun updateMessageList(index: Int) {
        launchWithMainDispatcher {
            if (view != null) {
                updateUnreadCount()
            }
        }
    }

    /**
     * The notices page counted [count] unread notices.
     */
    fun updateSysUnreadCount(count: Int) {
        sysUnreadCount = count
        if (view != null) {
            updateUnreadCount()
        }
    }

    /**
     * Scrolls the conversation list to the next conversation with unread messages.
     */
    fun jumpToUnread() {
        if (view == null) return
        msgViewPager.currentItem = 0
        messageFragment.jumpToUnread()
    }

    private fun selectTab(position: Int) {
        msgChatTab.isSelected = position == 0
        msgNoticeTab.isSelected = position == 1
    }

    private fun updateUnreadCount() {
        val chatUnreadCount = MessageManager.getInstance().unreadCount
        showCount(msgChatUnread, chatUnreadCount)
        showCount(msgNoticeUnread, sysUnreadCount)
        (activity as? MainActivity)?.setUnreadCount(chatUnreadCount + sysUnreadCount)
    }

    private fun showCount(badge: android.widget.TextView, count: Int) {
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
        badge.text = if (count > 99) "99+" else count.toString()
    }
}
