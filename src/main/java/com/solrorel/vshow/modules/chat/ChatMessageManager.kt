/*
 * Keeps the messages of the one conversation that is open in memory, writes every add, update and
 * delete to the local database, and sends deletions to the server. A screen first calls
 * startUpdateMessageList or getListFromDb, which set chatUid; that value decides whether an
 * incoming message also joins the in-memory list. stopUpdateMessageList sets chatUid back to -1,
 * so later messages are only stored. After a change, the matching conversation-list entry in
 * MessageManager is rebuilt from the newest message, and a ChatMessageEvent tells observers to
 * redraw.
 */
package com.solrorel.vshow.modules.chat

import android.os.Build
import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.db.DBManager
import com.solrorel.vshow.model.MessageList
import com.solrorel.vshow.model.MsgData
import com.solrorel.vshow.modules.chat.model.Message
import com.solrorel.vshow.modules.chat.observer.ChatMessageEvent
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.MediaUtil
import com.solrorel.vshow.util.TranslateUtil

class ChatMessageManager {
    /**
     * Held while delete and addOrUpdate change chatList and while the list getter sorts it.
     */
    private val lock = Object()
    private val dbManager: DBManager = DBManager.getInstance(VShowApplication.getInstance().applicationContext)
    private val messageManager: MessageManager = MessageManager.getInstance()
    /**
     * -1 means no conversation is open, so addOrUpdate skips the in-memory list but still writes
     * to the database.
     */
    private var chatUid = -1
    /**
     * getListFromDb can replace this with a new list object, so a caller holding an earlier result
     * of list may keep an older instance.
     */
    private var chatList: ArrayList<Message> = arrayListOf()

    companion object {
        private var instance: ChatMessageManager? = null
        // Creates the shared manager on the first call under a class-level lock; later calls
        // return the same object.
        fun getInstance(): ChatMessageManager {
            if (instance == null) {
                synchronized(ChatMessageManager::class.java) {
                    if (instance == null) {
                        instance = ChatMessageManager()
                    }
                }
            }
            return instance!!
        }
    }

    fun delete(message: Message) {
        Log.d("DBManager", "delete message delete()方法")
        if (message.message!!.msgID == MediaUtil.getInstance().playId) {
            MediaUtil.getInstance().stop()
        }

        // With no conversation loaded, this returns before the database delete and the server
        // request, so nothing is removed.
        if (chatList.isEmpty()) {
            return
        }
        val chatTextId = message.message!!.chat_text_id
        if (chatTextId.isNotEmpty()) {
            val oldChatMessageError = PreferencesManager.getChatMessageError(chatUid)
            // Keeps the larger id. If "120" is stored, deleting "115" leaves it at 120, and
            // deleting "130" stores 130. Both values go through toLong.
            if (oldChatMessageError.isEmpty() || oldChatMessageError.toLong() < chatTextId.toLong()) {
                PreferencesManager.editConfig().setChatMessageError(chatUid, chatTextId).apply()
            }
        }
        synchronized(lock) {
            // removeIf matches by msgID, so a different Message object with the same id is also
            // removed. The older path relies on Message equality.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                chatList.removeIf { p: Message -> p.message!!.msgID == message.message!!.msgID }
            } else {
                chatList.remove(message)
            }
        }
        Log.d("DBManager", "delete message " + message.message!!.msgID)
        dbManager.deleteChatMessage(message.message!!.msgID)
        delSomeChatMsg2Server(message.message!!.chat_text_id)

        //1、判断是否需要修改聊天列表的内容
        val msgData: MsgData? =
            JSONUtil.fromJSON(message.message!!.json, MsgData::class.java)
        // The last element is taken as the newest message. The list is in insertion order unless
        // the list getter has sorted it.
        if (chatList.isNotEmpty()) {
            val lastMessage = chatList.last()
            messageManager.addOrUpdate(
                MessageList.MessageBean(
                    lastMessage.message!!.uid,
                    lastMessage.message!!.avatar,
                    lastMessage.message!!.nickname,
                    lastMessage.message!!.msgID,
                    lastMessage.message!!.createTime,
                    lastMessage.getSummary(),
                    msgData?.chat_icon ?: "",
                    msgData?.chat_level ?: 0,
                    lastMessage.message!!.type,
                    0,
                    0
                ),
                true
            )
        } else {
            //聊天记录已清空，会话列表的消息和摘要置空
            messageManager.addOrUpdate(
                MessageList.MessageBean(
                    message.message!!.uid,
                    message.message!!.avatar,
                    message.message!!.nickname,
                    "",
                    0,
                    "",
                    msgData?.chat_icon ?: "",
                    msgData?.chat_level ?: 0,
                    message.message!!.type,
                    0,
                    0
                ),
                true
            )
        }

        // Observers get the literal "delete" rather than the message, because the removed item no
        // longer exists.
        ChatMessageEvent.getInstance().onUpdateMessage("delete")
    }

    /**
     * Removes the conversation from the database and the history, then resets its list entry to
     * have no message id, a time of 0 and a blank summary. For chatUid 0 the summary is the
     * no_notice_message string. The entry is rebuilt only when chatList has messages, using its
     * last message's uid, avatar and nickname.
     */
    fun deleteChat(chatUid: Int) {
        dbManager.deleteChat(chatUid)
        messageManager.clearMessageHistory(chatUid)
        if (chatList.isNotEmpty()) {
            val lastMessage = chatList.last()
            val msgData: MsgData? = JSONUtil.fromJSON(lastMessage.message!!.json, MsgData::class.java)
            val summary = if (chatUid == 0) {
                VShowApplication.getInstance().getString(R.string.no_notice_message)
            } else {
                ""
            }
            messageManager.addOrUpdate(
                MessageList.MessageBean(
                    lastMessage.message!!.uid,
                    lastMessage.message!!.avatar,
                    lastMessage.message!!.nickname,
                    "",
                    0,
                    summary,
                    msgData?.chat_icon ?: "",
                    msgData?.chat_level ?: 0,
                    lastMessage.message!!.type,
                    0,
                    0
                )
            )
        }
        // Clears the in-memory list whichever conversation was deleted.
        chatList.clear()
        delChatMsg2Server(chatUid)
        ChatMessageEvent.getInstance().onUpdateMessage(chatUid)
    }

    fun addOrUpdate(message: Message) {
        addOrUpdate(message, false, false)
    }

    fun addRead(message: Message, read: Boolean){
        addOrUpdate(message, read, false)
    }

    /**
     * A message with an msgID already in memory is removed and re-added at the end, so the same id
     * appears only once. The database insert runs whether or not a conversation is open. When
     * isPull is true, translation, the conversation-list update and the event are all skipped.
     */
    fun addOrUpdate(message: Message, read: Boolean, isPull: Boolean) {
        if (chatUid != -1) {
            // With chatUid 42, a message from 42 to 7 joins the list. A message from 9 to 7 is
            // only stored.
            if (chatUid == message.message!!.fromUid || chatUid == message.message!!.toUid) {
                synchronized(lock) {
                    if (chatList.isNotEmpty()) {
                        val messagesToRemove = chatList.filter { it.message!!.msgID == message.message!!.msgID }
                        chatList.removeAll(messagesToRemove)
                    }
                    chatList.add(message)
                }
            }
        }
        dbManager.insertChatMessage(message.message!!)
        // Translation applies only to live "text" or "gift_text" messages addressed to the current
        // user that have content.
        if (!isPull && (message.message!!.type == "text" || message.message!!.type == "gift_text") && message.message!!.toUid == PreferencesManager.uid
            && message.message!!.content.isNotEmpty()
        ) {
            if (TranslateUtil.isNeedTranslate(message.message!!.content)) {
                Log.d("ChatMessageManager", "翻译消息")
                // Newlines are removed before translating. A null result leaves the message
                // unchanged. Otherwise the translation is saved and announced on a later callback.
                TranslateUtil.translate(message.message!!.content.replace("\n", "")) { content ->
                    if (content != null) {
                        message.message!!.translation = content
                        dbManager.updateChatMessage(message.message!!)
                        ChatMessageEvent.getInstance().onUpdateMessage(message)
                    }
                }
            }
        }
        if (!isPull) {

            val msgData: MsgData? =
                JSONUtil.fromJSON(message.message!!.json, MsgData::class.java)
            // For the user's own message, the unread flag is 1 only for "video_chat_tips". The
            // last field is 2 when uid is 0.
            if (message.message!!.fromUid == PreferencesManager.uid) {
                messageManager.addOrUpdate(
                    MessageList.MessageBean(
                        message.message!!.uid,
                        message.message!!.avatar,
                        message.message!!.nickname,
                        message.message!!.msgID,
                        message.message!!.createTime,
                        message.getSummary(),
                        msgData?.chat_icon ?: "",
                        msgData?.chat_level ?: 0,
                        message.message!!.type,
                        if (message.message!!.type == "video_chat_tips") 1 else 0,
                        if (message.message!!.uid == 0) 2 else 0
                    )
                )
            } else {
                // An incoming message counts as unread unless read is true. The single-argument
                // addOrUpdate passes false, so those messages count as unread.
                messageManager.addOrUpdate(
                    MessageList.MessageBean(
                        message.message!!.uid,
                        message.message!!.avatar,
                        message.message!!.nickname,
                        message.message!!.msgID,
                        message.message!!.createTime,
                        message.getSummary(),
                        msgData?.chat_icon ?: "",
                        msgData?.chat_level ?: 0,
                        message.message!!.type,
                        if (!read) 1 else 0,
                        if (message.message!!.uid == 0) 2 else 0
                    )
                )
            }

            ChatMessageEvent.getInstance().onUpdateMessage(message)
        }
    }

    fun getMessageById(MessageId: String): Message? {
        return dbManager.queryMessageById(MessageId)
    }

    /**
     * Delegates to the database query for the first or last successfully sent message of chatUid,
     * depending on isFirst.
     */
    fun getFirstOrLastMessage(chatUid: Int, isFirst: Boolean): Message? {
        return dbManager.queryFirstOrLastSendSuccess(chatUid, isFirst)
    }

    fun getChatLocationLastMessage(chatUid: Int): Message? {
        return dbManager.queryChatLocationLastMessage(chatUid)
    }

    /**
     * Sets the open conversation, then picks a query overload by which arguments are zero. For
     * example, updateTime 0 with limit 20 calls queryChat(chatUid, 20), and both zero loads the
     * whole chat.
     */
    fun getListFromDb(chatUid: Int, updateTime: Long, limit: Int): ArrayList<Message> {
        this.chatUid = chatUid

        val data: ArrayList<Message> = if (updateTime == 0L && limit == 0) {
            this.dbManager.queryChat(chatUid)
        } else if (limit == 0) {
            this.dbManager.queryChat(chatUid, updateTime)
        } else if (updateTime == 0L) {
            this.dbManager.queryChat(chatUid, limit)
        } else {
            this.dbManager.queryChat(chatUid, updateTime, limit)
        }
        // Paging upward: if the oldest message in memory has a createTime equal to updateTime, the
        // older page is put in front. Any other case replaces the list with the new page.
        if (chatList.isNotEmpty()) {
            //上翻
            if (chatList[0].message!!.createTime == updateTime) {
                chatList.addAll(0, data)
                return data
            }
        }
        //初始化
        chatList = data
        return data
    }

    val list: ArrayList<Message>
        get() {
            synchronized(lock) {
                // Sorts the live list in place by ascending createTime and returns that same
                // object, not a copy.
                if (chatList.size > 1) {
                    chatList.sortBy { it.message!!.createTime }
                }
                return chatList
            }
        }

    /**
     * Clears messages left from a previous conversation so that only messages for chatUid are
     * collected from now on.
     */
    fun startUpdateMessageList(chatUid: Int) {
        this.chatUid = chatUid
        chatList.clear()
    }

    fun stopUpdateMessageList() {
        chatUid = -1
        chatList.clear()
    }

    /**
     * Asks the server to delete every message exchanged with uid. No response is read here.
     */
    private fun delChatMsg2Server(uid: Int) {
        Requester.post("chat/del-all-text", "delUserAllMsg").addParam("to_uid", uid).start()
    }

    /**
     * Sends the chat_text_id string of the deleted message for removal on the server.
     */
    private fun delSomeChatMsg2Server(chat_text_ids: String) {
        Requester.post("chat/del-record", "delSomeMsg").addParam("chat_text_id", chat_text_ids)
            .start()
    }
}
