/*
 * Converts room messages to and from JSON: generateMsg stamps the local user's uid, avatar and
 * current time onto the given type and content, and parse rebuilds a RoomMsg from received text.
 */
package com.solrorel.vshow.modules.avchat.translate

import com.solrorel.vshow.modules.persistence.PreferencesManager
import org.json.JSONObject

object RoomMsgParser {

    fun generateMsg(type: String, content: String = ""): String {
        val jsonObj = JSONObject()
            .put("type", type)
            .put("uid", PreferencesManager.uid)
            .put("avatar", PreferencesManager.userAvatar)
            .put("content", content)
            .put("createdAtMs", System.currentTimeMillis())

        return jsonObj.toString()
    }

    fun parse(msg: String): RoomMsg {
        // Malformed text throws here; keys missing below fall back to empty strings or 0 instead
        // of failing.
        val jsonObj = JSONObject(msg)
        val type = jsonObj.optString("type", "")
        val uid = jsonObj.optInt("uid", 0)
        val avatar = jsonObj.optString("avatar", "")
        val content = jsonObj.optString("content", "")
        val createdAtMs = jsonObj.optLong("createdAtMs", 0)

        return RoomMsg(type, uid, avatar, content, createdAtMs)
    }
}
