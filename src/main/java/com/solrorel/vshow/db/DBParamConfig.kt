package com.solrorel.vshow.db

import com.solrorel.vshow.modules.persistence.PreferencesManager

object DBParamConfig {
    const val table_message_name = "message_list" // 消息列表 数据库表名称

    // 消息列表 数据表 字段
    const val column_message_id = "id"
    const val column_uid = "uid" // 拥有该对话的 uid
    /**
     * Same name as column_chat_chat_uid; both tables key the peer as chatUid.
     */
    const val column_message_uid = "chatUid" // 对方的uid
    const val column_message_nickname = "nickname"// 用户昵称
    const val column_message_avatar = "avatar" // 用户的头像链接
    const val column_message_msgId = "msgId" // 消息 id
    const val column_message_content = "content" // 最新的一条会话内容
    const val column_message_lastime = "lastTime" // 最新一条会话时间
    const val column_message_updatetime = "updateTime" // 该会话更新的时间（包括更新会话的顺序）
    const val column_message_top = "top"// 是否置顶
    const val column_message_unread = "unread" // 未读消息数量
    const val column_message_chat_icon = "chatIcon" //聊天类型icon
    const val column_message_chat_level = "chatLevel" //聊天等级

    // 会话列表中的一个具体列表名称
    const val table_chat_message_name = "chat_message_list"
    // 具体 会话列表 的表 的 表字段
    const val column_chat_message_id = "id"
    const val column_chat_user_uid = "uid" // 拥有该会话的uid
    const val column_chat_chat_uid = "chatUid"// 对方的uid
    const val column_chat_message_msgId = "msgId" // 会话 id 用于 UNIQUE 防止重复数据插入
    const val column_chat_message_chat_textId = "chatTextId" // 会话的唯一id
    const val column_chat_message_type = "type"
    const val column_chat_message_content = "content" // 消息内容
    const val column_chat_message_translation = "translation"// 翻译内容
    const val column_chat_message_image_url = "imageUrl"// 图片链接
    const val column_chat_message_json = "json" // json
    const val column_chat_message_state = "state" // 消息 发送、发送失败 的状态
    const val column_chat_message_from_uid = "fromUid"// 消息来自 UID
    const val column_chat_message_to_uid = "toUid" // 消息发给 UID
    const val column_chat_message_avatar = "avatar" // 消息头像 连接
    const val column_chat_message_nickname = "nickname" // 会话的显示名称
    const val column_chat_message_update_time = "updateTime"
    const val column_chat_message_create_time = "createTime" // 创建时间
    const val column_chat_message_voice_url = "url" // 语音消息的 链接
    const val column_chat_message_voice_duration = "duration" // 语音消息的 播放时长
    const val column_chat_message_delete = "deleteState" // 是否删除该条消息

    /**
     * Raising this runs DBHelper.onUpgrade on existing databases, which must then have a branch
     * for every older version.
     */
    const val db_version = 4 // 数据库版本

    fun getDBName(uid: String): String {
        // An empty uid falls back to the stored uid; e.g. "123" gives "VShowChat_123.db".
        return "VShowChat_" + (if (uid.isEmpty()) PreferencesManager.uid else uid) +
                ".db"
    }

}
