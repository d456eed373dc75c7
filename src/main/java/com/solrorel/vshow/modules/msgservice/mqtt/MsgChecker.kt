/*
 * Decides whether an incoming MQTT JSON message should be handled. It drops connection-check
 * messages, repeats of a recently seen msg_id and, for four types, messages older than the newest
 * accepted one of that type. Its id list and timestamp map persist across calls.
 */
package com.solrorel.vshow.modules.msgservice.mqtt

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

/**
 * mqtt消息检查器 过滤无效消息
 */
object MsgChecker {
    /**
     * 临时存放msg_id 用来过滤重复消息
     */
    private val tempMsgIdList = ArrayList<String>()

    /**
     * 消息类型对应的创建时间戳 用来过滤由于mqtt重连导致的过时信息 再或者是用来防重放攻击 比如已失效的视频聊天请求 此处目前只有四种指令
     */
    private val typeMsgCreateMsMap = HashMap<String, Long>()

    fun isValidMsg(msg: JSONObject): Boolean {
        val type = msg.optString("type", "")
        if (MqttMsgType.MQTT_CHECK == type) {
            return false
        }
        // Typing messages and messages without a msg_id skip duplicate filtering.
        if (MqttMsgType.TYPING != type && msg.has("msg_id")) {
            val msgId = msg.optString("msg_id", "")
            // Gift text messages are accepted here before their id is recorded, so repeated gift
            // ids are never rejected.
            if (type == MqttMsgType.TEXT) {
                if (msg.optJSONObject("data")?.optString("data_type")=="gift") {
                    return true
                }

            }
            // The id is recorded even when it is a duplicate.
            val isValid= tempMsgIdList.contains(msgId).not()
            tempMsgIdList.add(msgId)
            // 存放不能超过100条
            if (tempMsgIdList.size > 100) {
                // Once more than 100 ids are held the oldest is dropped, so an id can pass again
                // after 100 later ids.
                tempMsgIdList.removeAt(0)
            }
            if (isValid.not()) {
                return false
            }
        }
        if (type == MqttMsgType.CHAT_START || type ==  MqttMsgType.CHAT_END || type ==  MqttMsgType.INFO || MqttMsgType.ROOM_USER_LIST == type) {
            // A missing created_at_ms counts as 0. For example, with 5000 stored, 4000 is rejected
            // while 5000 is accepted, since equal times pass.
            val createAtMs = msg.optLong("created_at_ms", 0L)
            val msTs = typeMsgCreateMsMap[type] ?: 0L
            if (createAtMs < msTs) {
                return false
            }
            // The stored time only advances when a message is accepted.
            typeMsgCreateMsMap[type] = createAtMs
        }
        return true
    }

}
