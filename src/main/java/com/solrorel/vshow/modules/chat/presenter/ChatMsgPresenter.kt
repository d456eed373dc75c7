/*
 * Keeps a chat screen's message list in step with the server. It observes ChatMessageEvent and
 * hands every payload to ChatActivity.updateMessageList. Its fetch methods post user/info requests
 * for msg_list, store results through ChatMessageManager, and then fire string events such as
 * "update", "save", "more" or "noMore". getOfflineMessage picks the point to resume fetching new
 * messages, and getMoreOldMessage pages using the chat_text_id of a stored message. stop removes
 * the observer registration made in init.
 */
package com.solrorel.vshow.modules.chat.presenter

import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.GiftLog
import com.solrorel.vshow.model.MsgData
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.chat.MessageFactory
import com.solrorel.vshow.modules.chat.model.ServerMessageModel
import com.solrorel.vshow.modules.chat.observer.ChatMessageEvent
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.widgets.GiftEffectView

import java.util.Observable
import java.util.Observer

/**
 * Description: 处理对话页面的消息
 */
class ChatMsgPresenter(chatActivity: ChatActivity) : Observer{

    /**
     * Stays null until setGiftEffectView is called; while it is null, getNewMessage plays no gift
     * animations.
     */
    private var chatGiftEffectView: GiftEffectView? = null

    private var activity: ChatActivity = chatActivity

    init {
        ChatMessageEvent.getInstance().addObserver(this)
    }

    override fun update(observable: Observable?, arg: Any?) {
        // Only ChatMessageEvent payloads reach the activity; arg is whatever was passed to
        // onUpdateMessage, here always a string tag.
        when (observable) {
            is ChatMessageEvent -> {
                activity.updateMessageList(arg)
            }
        }
    }

    fun stop() {
        ChatMessageEvent.getInstance().deleteObserver(this)
    }

    fun setGiftEffectView(chatGiftEffectView: GiftEffectView) {
        this.chatGiftEffectView = chatGiftEffectView
    }

    fun getOfflineMessage(chatUid: Int) {
        // A stored checkpoint takes precedence. It holds the last chat_text_id fetched or the id
        // of a failed request. With no checkpoint and no local message, "1" is sent, which
        // getNewMessage treats as the initial load.
        if (PreferencesManager.getChatMessageError(chatUid).isEmpty()) {
            val message = ChatMessageManager.getInstance().getChatLocationLastMessage(chatUid)
            if (message == null)
                getNewMessage(chatUid, "1")
            else {
                getNewMessage(chatUid, message.message!!.chat_text_id)
            }
        } else {
            getNewMessage(chatUid, PreferencesManager.getChatMessageError(chatUid))
        }
    }

    /**
     * Loads history with no id filter and walks the list in reverse. Gifts are flagged isPlay so
     * the stored copies count as already played.
     */
    private fun getHistoryFromServerFirst(chatUid: Int) {
        post(activity, "user/info")
            .addParam("infos", Apis.getApiUserInfo("msg_list"))
            .addParam("all", 1)
            .addParam("uid", chatUid)
            .start(ServerMessageModel::class.java) { s ->
                if (s.requestErrorCode == ErrorCode.NO_ERROR) {
                    s.msg_list.list.reversed().forEach { messageBean ->
                        if (messageBean.data.data_type == "video_chat_tips") {
                            // Video chat tips are stored only when addressed to the current user;
                            // to_uid is compared as a string.
                            if (messageBean.to_uid != PreferencesManager.uid.toString()) {
                                return@forEach
                            }
                        }
                        if (messageBean.data.data_type == "gift") {
                            messageBean.data.isPlay = true
                        }
                        ChatMessageManager.getInstance().addOrUpdate(MessageFactory.getMessage(messageBean, null), true, true)
                    }
                }
                // Fires "save" whether or not the request succeeded.
                ChatMessageEvent.getInstance().onUpdateMessage("save")
            }
    }

    /**
     * Requests messages whose chat_text_id is greater than the given id (operator ">").
     */
    private fun getNewMessage(chatUid: Int, chatTextId: String) {
        post(activity, "user/info")
            .addParam("infos", Apis.getApiUserInfo("msg_list"))
            .addParam("all", 1)
            .addParam("uid", chatUid)
            .addParam("operator", ">")
            .addParam("chat_text_id", chatTextId)
            .start(ServerMessageModel::class.java) { s ->
                if (s.requestErrorCode == ErrorCode.NO_ERROR) {
                    s.msg_list.list.forEach { messageBean ->
                        if (chatGiftEffectView != null) {
                            // A gift animates only for combo 0 outside the initial "1" load, and
                            // only if no stored message has that id or the stored one is not yet
                            // flagged isPlay. The bean is then flagged so the stored copy records
                            // it as played.
                            if (messageBean.data.data_type == "gift"
                                && messageBean.data.combo == 0
                                && chatTextId != "1") {
                                val message = ChatMessageManager.getInstance().getMessageById(messageBean.msg_id)
                                if (message != null) {
                                    if (!JSONUtil.fromJSON(message.message!!.json, MsgData::class.java).isPlay) {
                                        // The bean is converted to a GiftLog by a round trip
                                        // through JSON.
                                        chatGiftEffectView!!.addGiftLog(JSONUtil.fromJSON(JSONUtil.toJSON(messageBean), GiftLog::class.java))
                                    }
                                } else {
                                    chatGiftEffectView!!.addGiftLog(JSONUtil.fromJSON(JSONUtil.toJSON(messageBean), GiftLog::class.java))
                                }
                                messageBean.data.isPlay = true
                            }
                        }
                        // The last argument is true only on the initial "1" load.
                        ChatMessageManager.getInstance().addOrUpdate(MessageFactory.getMessage(messageBean, null), true, chatTextId == "1")
                    }
                    // On success the checkpoint moves to the last returned chat_text_id; an empty
                    // result leaves it unchanged. If the list ends with id 55, 55 is stored.
                    if (s.msg_list.list.isNotEmpty()) {
                        PreferencesManager.editConfig().setChatMessageError(chatUid, s.msg_list.list.last().chat_text_id).apply()
                    }
                } else {
                    // On failure the requested id is saved, so the next getOfflineMessage retries
                    // from the same point.
                    PreferencesManager.editConfig().setChatMessageError(chatUid, chatTextId).apply()
                }
                // "update" is fired after success and after failure alike.
                ChatMessageEvent.getInstance().onUpdateMessage("update")
            }
    }

    fun getMoreOldMessage(chatUid: Int) {
        // The message returned for true supplies the chat_text_id sent as the paging anchor; if it
        // or its inner message is null, nothing is requested.
        val firstMessage = ChatMessageManager.getInstance().getFirstOrLastMessage(chatUid, true)
        if (firstMessage != null){
            if (firstMessage.message == null) return
            post(activity, "user/info")
                .addParam("infos", Apis.getApiUserInfo("msg_list"))
                .addParam("all", 1)
                .addParam("uid", chatUid)
                .addParam("chat_text_id", firstMessage.message!!.chat_text_id)
                .start(ServerMessageModel::class.java) { s ->
                    if (s.requestErrorCode == ErrorCode.NO_ERROR) {
                        s.msg_list.list.reversed().forEach { messageBean ->
                            if (messageBean.data.data_type == "video_chat_tips") {
                                if (messageBean.to_uid != PreferencesManager.uid.toString()) {
                                    return@forEach
                                }
                            }
                            if (messageBean.data.data_type == "gift") {
                                messageBean.data.isPlay = true
                            }
                            ChatMessageManager.getInstance().addOrUpdate(MessageFactory.getMessage(messageBean, null), true, true)
                        }
                        // Fewer than 10 results marks the end of history: 7 results fire "noMore"
                        // and 10 fire "more". A failed request fires no event here.
                        if (s.msg_list.list.size < 10) {
                            ChatMessageEvent.getInstance().onUpdateMessage("noMore")
                        } else {
                            ChatMessageEvent.getInstance().onUpdateMessage("more")
                        }
                    }
                }
        }
    }
}
