package com.solrorel.vshow.modules.message

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.model.MessageList
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.MessageManager
import com.solrorel.vshow.modules.chat.presenter.IndexMsgPresenter
import com.solrorel.vshow.util.DateFormatUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.SelectDialog
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import kotlinx.android.synthetic.main.fragment_message.*

/**
 * The conversation list of the message tab, from the local chat store: a row per peer with the
 * last message, its time and the unread count. A row opens the chat; a long press pins, unpins or
 * deletes it; pulling down brings the list from the server.
 */
class MessageFragment : BaseFragment() {

    private val datas = ArrayList<MessageList.MessageBean>()
    private val adapter = MessageAdapter()
    private lateinit var presenter: IndexMsgPresenter

    override val layoutId: Int = R.layout.fragment_message

    override fun initView() {
        presenter = IndexMsgPresenter(this)
        messageList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        messageList.setEnableLoadMore(false)
        messageList.setEmptyText(getString(R.string.msg_empty))
        messageList.setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                MessageManager.getInstance().getChatMessageFromServer(requireActivity())
            }
        }
        messageList.adapter = adapter
        loadList()
    }

    override fun onDestroy() {
        if (this::presenter.isInitialized) {
            presenter.stop()
        }
        super.onDestroy()
    }

    /**
     * Reads the list again from the local store. The notices event (-2) does not concern it.
     */
    fun updateMessageList(index: Int) {
        if (index == -2) return
        launchWithMainDispatcher {
            if (view != null) {
                loadList()
                if (messageList.loadStatus == LoadStatus.STATUS_REFRESHING) {
                    messageList.loadStatus = LoadStatus.STATUS_NORMAL
                }
            }
        }
    }

    /**
     * Back to the top of the list, pulling the latest conversations from the server.
     */
    fun refresh() {
        if (view == null) return
        messageList.scrollToPosition(0)
        messageList.setLoadStatus(LoadStatus.STATUS_REFRESHING, true)
    }

    /**
     * Scrolls to the next conversation below the first one shown that has unread messages, or from
     * the top again when there is none below.
     */
    fun jumpToUnread() {
        if (view == null || datas.isEmpty()) return
        val first = (messageList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        val next = (1..datas.size).map { (first + it) % datas.size }.firstOrNull { datas[it].unReadCount > 0 } ?: return
        (messageList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(next, 0)
    }

    private fun loadList() {
        datas.clear()
        datas.addAll(MessageManager.getInstance().list)
        adapter.notifyDataSetChanged()
    }

    private fun showMenu(bean: MessageList.MessageBean) {
        BSheetDialog.Builder(requireActivity())
            .addItem(1, if (bean.top > 0) R.string.msg_unpin else R.string.msg_pin)
            .addItem(2, R.string.delete)
            .setOnItemClickListener { id ->
                when (id) {
                    1 -> MessageManager.getInstance().setTop(bean.uid, bean.top == 0)
                    2 -> SelectDialog.Builder(requireActivity())
                        .setMessage(R.string.msg_delete_chat_sure)
                        .setListener { index, _ ->
                            if (index == 0) {
                                MessageManager.getInstance().delete(bean.uid)
                            }
                        }
                        .build()
                        .show()
                }
            }
            .build()
            .show()
    }

    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemMessageAvatar: ImageView = itemView.findViewById(R.id.itemMessageAvatar)
        val itemMessageNickname: TextView = itemView.findViewById(R.id.itemMessageNickname)
        val itemMessageChatIcon: ImageView = itemView.findViewById(R.id.itemMessageChatIcon)
        val itemMessageContent: TextView = itemView.findViewById(R.id.itemMessageContent)
        val itemMessageTime: TextView = itemView.findViewById(R.id.itemMessageTime)
        val itemMessageUnread: TextView = itemView.findViewById(R.id.itemMessageUnread)
    }

    inner class MessageAdapter : RecyclerView.Adapter<MessageViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder =
            MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

        override fun getItemCount() = datas.size

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val bean = datas[position]
            ImageLoader.displayImage(this@MessageFragment, bean.avatar, holder.itemMessageAvatar, 168, 168)
            holder.itemMessageNickname.text = bean.nickname
            holder.itemMessageContent.text = bean.content
            holder.itemMessageTime.text = if (bean.date > 0) DateFormatUtil.format(bean.date) else ""
            if (!bean.chatIcon.isNullOrEmpty() && bean.chatLevel > 0) {
                holder.itemMessageChatIcon.visibility = View.VISIBLE
                ImageLoader.displayImage(this@MessageFragment, bean.chatIcon, holder.itemMessageChatIcon)
            } else {
                holder.itemMessageChatIcon.visibility = View.GONE
            }
            holder.itemMessageUnread.visibility = if (bean.unReadCount > 0) View.VISIBLE else View.GONE
            holder.itemMessageUnread.text = if (bean.unReadCount > 99) "99+" else bean.unReadCount.toString()
            holder.itemView.onClick {
                ChatActivity.to(requireActivity(), bean.uid, bean.avatar, bean.nickname)
            }
            holder.itemView.setOnLongClickListener {
                showMenu(bean)
                true
            }
        }
    }
}
