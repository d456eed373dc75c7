package com.solrorel.vshow.modules.chat

import android.app.Activity
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.base.post
import com.solrorel.vshow.db.DBManager
import com.solrorel.vshow.model.MessageList
import com.solrorel.vshow.model.MessageListModel
import com.solrorel.vshow.model.ServerMsgBean
import com.solrorel.vshow.modules.chat.observer.IndexMsgEvent
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester

/**
 * The conversation list: one row per peer in the current user's chat store, with the summary of
 * the last message, its time, the unread count and the pin order (uid 0 is the system notices
 * conversation). Every change is announced through [IndexMsgEvent].
 */
class MessageManager private constructor() {

    private val lock = Object()

    private val dbManager: DBManager
        get() = DBManager.getInstance(VShowApplication.getInstance().applicationContext)

    companion object {
        @JvmField
        val instance = MessageManager()

        fun getInstance(): MessageManager = instance
    }

    /**
     * The conversations with other users, pinned first, then the most recent.
     */
    val list: ArrayList<MessageList.MessageBean>
        get() = dbManager.query()

    /**
     * The system notices conversation, or null while it has no row.
     */
    val systemMessage: MessageList.MessageBean?
        get() = dbManager.query(true).firstOrNull()

    /**
     * Unread messages over the conversations with other users.
     */
    val unreadCount: Int
        get() = list.sumOf { it.unReadCount }

    private fun find(uid: Int): MessageList.MessageBean? =
        dbManager.query(uid == 0).firstOrNull { it.uid == uid }

    /**
     * Opens the current user's chat store and shows its conversations.
     */
    fun loadUser() {
        dbManager.switchDatabase(PreferencesManager.uid)
        IndexMsgEvent.getInstance().onUpdateMessage()
    }

    /**
     * Puts a message into its conversation. [bean] carries the unread messages it adds (0 or 1);
     * the same message again adds none. A message older than the one shown is ignored unless
     * [force] is set, as when the newest message was deleted. A bean without a pin order keeps the
     * row's.
     */
    fun addOrUpdate(bean: MessageList.MessageBean, force: Boolean = false) {
        synchronized(lock) {
            val old = find(bean.uid)
            if (old == null) {
                dbManager.insert(bean)
            } else {
                if (!force && bean.date < old.date) {
                    return
                }
                if (bean.msgID.isEmpty() || bean.msgID != old.msgID) {
                    bean.unReadCount += old.unReadCount
                } else {
                    bean.unReadCount = old.unReadCount
                }
                if (bean.top == 0) {
                    bean.top = old.top
                }
                dbManager.update(bean)
            }
        }
        IndexMsgEvent.getInstance().onUpdateMessage()
    }

    /**
     * Marks the conversation read, here and on the server.
     */
    fun read(uid: Int) {
        val old = find(uid) ?: return
        if (old.unReadCount == 0) {
            return
        }
        dbManager.read(uid)
        Requester.post(Apis.READ_MSG, "MessageManager").addParam("to_uid", uid).start()
        IndexMsgEvent.getInstance().onUpdateMessage()
    }

    /**
     * Marks every conversation read, here and on the server.
     */
    fun readAll() {
        dbManager.allRead()
        Requester.post(Apis.READ_ALL_MSG, "MessageManager").start()
        IndexMsgEvent.getInstance().onUpdateMessage()
    }

    /**
     * Pins the conversation to the top of the list, or unpins it.
     */
    fun setTop(uid: Int, top: Boolean) {
        val old = find(uid) ?: return
        old.top = if (top) 1 else 0
        dbManager.update(old)
        Requester.post(Apis.TOP_CHAT, "MessageManager").addParam("to_uid", uid).addParam("sort", old.top).start()
        IndexMsgEvent.getInstance().onUpdateMessage()
    }

    /**
     * Removes the conversation from the list, here and on the server.
     */
    fun delete(uid: Int) {
        dbManager.delete(uid)
        Requester.post(Apis.DEL_CHAT, "MessageManager").addParam("to_uid", uid).start()
        IndexMsgEvent.getInstance().onUpdateMessage()
    }

    /**
     * Shows the peer under a new name (e.g. the note the user gave them).
     */
    fun updateNickname(uid: Int, nickname: String) {
        val old = find(uid) ?: return
        old.nickname = nickname
        dbManager.update(old)
        IndexMsgEvent.getInstance().onUpdateMessage()
    }

    /**
     * Empties the conversation after its messages were deleted: no last message, nothing unread.
     */
    fun clearMessageHistory(uid: Int) {
        val old = find(uid) ?: return
        old.msgID = ""
        old.date = 0
        old.content = ""
        old.unReadCount = 0
        dbManager.update(old)
        IndexMsgEvent.getInstance().onUpdateMessage()
    }

    /**
     * Brings the conversations changed since the last one stored from the server
     * (`user/info` `chat_list`, paged by `last_time` until `over` is "1") into the local list.
     */
    fun getChatMessageFromServer(activity: Activity) {
        getChatMessageFromServer(activity, dbManager.getLastTime())
    }

    private fun getChatMessageFromServer(activity: Activity, lastTime: Long) {
        post(activity, "user/info")
            .addParam("infos", Apis.getApiUserInfo("chat_list"))
            .addParam("last_time", lastTime)
            .start(MessageListModel::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    it.chat_list.list.forEach { msg -> save(msg) }
                    if (it.chat_list.over != "1" && it.chat_list.list.isNotEmpty() && it.chat_list.last_time != lastTime) {
                        getChatMessageFromServer(activity, it.chat_list.last_time)
                        return@start
                    }
                }
                IndexMsgEvent.getInstance().onUpdateMessage()
            }
    }

    /**
     * Stores a conversation as the server has it: its unread count and pin order replace the local
     * ones unless the local row already shows a newer message.
     */
    private fun save(msg: MessageListModel.ChatList.Msg) {
        val uid = PreferencesManager.uid
        // The last message as a chat message from the peer, for its summary.
        val lastMessage = MessageFactory.getMessage(
            ServerMsgBean(
                msg.chat_list_id, msg.uid, msg.nickname, msg.avatar, msg.last_time, msg.updated_at,
                "text", "", "", "", msg.last_time.toString(), "", uid.toString(), "", "", msg.data
            ), null
        )
        val bean = MessageList.MessageBean(
            msg.uid,
            msg.avatar,
            msg.nickname,
            "",
            msg.last_time,
            lastMessage.getSummary(),
            msg.chatIcon,
            msg.chatLevel,
            msg.data.data_type,
            msg.unreads,
            if (msg.uid == 0) 2 else msg.sort
        )
        synchronized(lock) {
            val old = find(msg.uid)
            if (old == null) {
                dbManager.insert(bean)
            } else if (bean.date >= old.date) {
                dbManager.update(bean)
            }
        }
    }
}
