/*
 * Routes incoming chat push messages from MsgCenter to dialogs, to in-app receivers or to
 * ChatMessageManager storage. init registers one lambda for the types "text", "gift_text_status"
 * and "interactive_notice", and that lambda forwards each message to handleMsg. For "text"
 * messages, withdraw and prize specials open a dialog on the top activity. Other "text" messages
 * are first offered to the registered receivers and are otherwise stored, with an optional
 * notification. init must run before any "text" message arrives, because handleMsg reads the
 * lateinit context.
 */
package com.solrorel.vshow.modules.msgservice

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.model.MsgData
import com.solrorel.vshow.model.ServerMsgBean
import com.solrorel.vshow.modules.chat.ChatMessageManager
import com.solrorel.vshow.modules.chat.MessageFactory
import com.solrorel.vshow.modules.chat.model.Message
import com.solrorel.vshow.modules.chat.model.UpdateMessageModel
import com.solrorel.vshow.modules.chat.observer.IndexMsgEvent
import com.solrorel.vshow.modules.main.FemalePrizeDialog
import com.solrorel.vshow.modules.main.FemaleWithdrawDialog
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.Log
import org.json.JSONObject

object ChatMsgCenter {

    /**
     * Set only by init and read by handleMsg and getMyProcessName; reading it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Guards chatMsgReceiverListMap for adds, removals and the dispatch loop in handleMsg.
     */
    private val receiverLock = Any()
    /**
     * A hash set, so registering the same lambda instance twice keeps one entry, and receivers are
     * tried in no fixed order.
     */
    private val chatMsgReceiverListMap: MutableSet<((JSONObject) -> Boolean)> =
        HashSet<(JSONObject) -> Boolean>()

    /**
     * The second argument from MsgCenter is ignored, and the result is whatever handleMsg returns.
     */
    private val chatMsgReceiver: (String, String, JSONObject) -> Boolean = { type, _, msg ->
        // 聊天消息接收
        Log.d("Receiver ChatMessage", msg.optString("msg_id") + " ReceiverTime-----------" + System.currentTimeMillis())
        handleMsg(type, msg)
    }

    /**
     * Stores the context and subscribes chatMsgReceiver to the three message types it handles.
     */
    fun init(context: Context) {
        ChatMsgCenter.context = context
        // 注册聊天消息接收
        MsgCenter.registerMsgReceiver(chatMsgReceiver, "text", "gift_text_status", "interactive_notice")
        Log.d("ChatMessage", "registerMsgReceiver")
    }

    /**
     * Returns true only if this exact lambda instance was not already registered.
     */
    fun registerChatMsgReceiver(receiver: (JSONObject) -> Boolean): Boolean {
        synchronized(receiverLock) {
            return chatMsgReceiverListMap.add(receiver)
        }
    }

    /**
     * Removal matches the instance given to registerChatMsgReceiver, so a new but equal-looking
     * lambda returns false.
     */
    fun unRegisterChatMsgReceiver(receiver: (JSONObject) -> Boolean): Boolean {
        synchronized(receiverLock) {
            return chatMsgReceiverListMap.remove(receiver)
        }
    }

    /**
     * Scans the running app processes for the current pid and returns its name, or "" if no entry
     * matches.
     */
    private fun getMyProcessName(): String {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (appProcess in activityManager.runningAppProcesses) {
            if (appProcess.pid == android.os.Process.myPid()) {
                return appProcess.processName ?: ""
            }
        }
        return ""
    }

    /**
     * Returns true only when a withdraw or prize dialog was scheduled, and false for everything
     * else, including messages a receiver consumed.
     */
    private fun handleMsg(type: String, msg: JSONObject): Boolean {
        if (type == "text") {
            val bean = JSONUtil.fromJSON(msg.toString(), ServerMsgBean::class.java)
            //女性提现通知消息
            if (bean.data.special_type != null && "withdraw_notice" == bean.data.special_type) {
                // Without special_params, or when no top activity exists, the message falls
                // through to the later checks and is stored like a normal chat message.
                if (bean.data.special_params != null) {
                    val context: Activity? = ActivityList.findTopActivity()
                    if (context != null) {
                        // The dialog is launched asynchronously, and the addRead below runs right
                        // away without waiting for it.
                        context.launchWithMainDispatcher {
                            FemaleWithdrawDialog.show(
                                context,
                                bean.data.special_params!!,
                                1
                            )
                        }
                        //处理消息读取
                        ChatMessageManager.getInstance().addRead(
                            MessageFactory.getMessage(bean, msg.optJSONObject("data")),
                            true
                        )
                        return true
                    }
                }
            }
            //女性第一次提现通知消息
            if (bean.data.special_type != null && "first_money" == bean.data.special_type) {
                if (bean.data.special_params != null) {
                    val context: Activity? = ActivityList.findTopActivity()
                    if (context != null) {
                        context.launchWithMainDispatcher {
                            FemaleWithdrawDialog.show(
                                context,
                                bean.data.special_params!!,
                                0
                            )
                        }
                        //处理消息读取
                        ChatMessageManager.getInstance().addRead(
                            MessageFactory.getMessage(bean, msg.optJSONObject("data")),
                            true
                        )
                        return true
                    }
                }
            }

            //中奖提现通知消息
            if (bean.data.special_type != null && "withdraw_prize" == bean.data.special_type) {
                if (bean.data.special_params != null) {
                    val context: Activity? = ActivityList.findTopActivity()
                    if (context != null) {
                        context.launchWithMainDispatcher {
                            FemalePrizeDialog.show(
                                context,
                                bean.data.special_params!!
                            )
                        }
                        //处理消息读取
                        ChatMessageManager.getInstance().addRead(
                            MessageFactory.getMessage(bean, msg.optJSONObject("data")),
                            true
                        )
                        return true
                    }
                }
            }

            // 先交给已注册的接收者，被消费则不再继续处理
            if (chatMsgReceiverListMap.isNotEmpty()) {
                synchronized(receiverLock) {
                    for (receiver in chatMsgReceiverListMap) {
                        // The first receiver returning true stops dispatch, so the message is
                        // neither stored nor notified.
                        if (receiver(msg)) {
                            return false
                        }
                    }
                }
            }

            var message: Message? = null
            // For a revoke, the message named by specialData.msgId is deleted if it exists, and
            // the revoke message itself is still stored below.
            if (bean.data.special_type != null && "msg_revoke" == bean.data.special_type) {
                if (bean.data.specialData != null) {
                    message = ChatMessageManager.getInstance()
                        .getMessageById(bean.data.specialData!!.msgId)
                }
                if (message != null) {
                    ChatMessageManager.getInstance().delete(message)
                }
            }
            // The message is built from the parsed bean plus the raw "data" object and then added
            // or updated.
            val message1 = MessageFactory.getMessage(bean, msg.optJSONObject("data"))
            ChatMessageManager.getInstance().addOrUpdate(message1)
            //非自己发送的消息，触发通知
            if (bean.uid != PreferencesManager.uid) {
                // 只有非指定进程才触发通知
                if (context.packageName + ":remote" != getMyProcessName()) {
                    // Runs only for messages whose uid differs from the logged-in uid, and not in
                    // the process named packageName + ":remote"; in a process named exactly
                    // packageName, the notification is shown.
                    NotificationHelper.showNotifyCation(
                        VShowApplication.getInstance(),
                        message1,
                        message1.message!!.avatar
                    )
                }
            }

        }
        // Marks gift messages as clicked: each listed id is looked up, and if its type is
        // "gift_text", its JSON is re-parsed, gift_text.status is set to 1 and the message is
        // saved again.
        if (type == "gift_text_status") {
            val model = JSONUtil.fromJSON(msg.toString(), UpdateMessageModel::class.java)
            // A null or empty list changes nothing.
            if (model.data.list != null && model.data.list!!.isNotEmpty()) {
                for (s in model.data.list!!) {
                    //更新礼物消息
                    val message = ChatMessageManager.getInstance().getMessageById(s)
                    // Ids with no stored message, or of another type, are skipped.
                    if (message != null && "gift_text" == message.message!!.type) {
                        //设置已经点击了
                        val textMsg = JSONUtil.fromJSON(message.message!!.json, MsgData::class.java)
                        textMsg.gift_text.status = 1
                        message.message!!.json = JSONUtil.toJSON(textMsg)
                        ChatMessageManager.getInstance().addOrUpdate(message)
                    }
                }
            }

        }
        // The payload is not parsed; the only effect is the -2 update to IndexMsgEvent.
        if (type == "interactive_notice") {
            //我的互动通知
            IndexMsgEvent.getInstance().onUpdateMessage(-2)
        }
        // Reached by "gift_text_status", "interactive_notice" and every "text" message that did
        // not return earlier.
        return false
    }
}
