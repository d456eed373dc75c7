package com.solrorel.vshow.modules.msgservice.mqtt

/**
 * 消息类型定义
 */
object MqttMsgType {
    /**
     * 系统消息
     */
    const val INFO = "info"
    /**
     * 在线用户列表
     */
    const val ROOM_USER_LIST = "room_user_list"
    /**
     * 登陆过期 跳转到登陆页面
     */
    const val LOGIN_EXPIRED = "login_expired"
    /**
     * 被其他设备踢下线
     */
    const val MULTI_LOGIN = "multi_login"
    /**
     * 验证连接
     */
    const val MQTT_CHECK = "mqtt_check"
    /**
     * 获取上传日志的信息
     */
    const val LOG_ANALYSIS = "log_analysis"
    /**
     * 强制更新
     */
    const val FORCE_UPDATE = "force_update"
    /**
     * 视频通话开始
     */
    /*视频通话消息========*/
    const val CHAT_START = "chat_start"
    /**
     * 视频通话被拒绝
     */
    const val CHAT_REFUSE = "chat_refuse"
    /**
     * 视频通话取消
     */
    const val CHAT_CANCEL = "chat_cancel"
    /**
     * 视频通话结束
     */
    const val CHAT_END = "chat_end"
    /**
     * 视频通话请求连接
     */
    const val CHAT_TO = "chat_to"
    /**
     * 视频通话数据交换
     */
    const val CHAT_DATA = "chat_data"

    /* 视频聊天消息 end ===== */

    /**
     * 输入中提示
     */
    const val TYPING = "typing"
    /**
     * 文本（图片与礼物）消息
     */
    const val TEXT = "text"
    /**
     * 礼物消息状态更新
     */
    const val GIFT_TEXT_STATUS = "gift_text_status"

    /**
     * 发送对方新卡片消息
     */
    const val NEW_USER_CARD = "new_user_card"
    /**
     * 互动交友里面的评论、点赞相关通知
     */
    const val INTERACTIVE_NOTICE = "interactive_notice"


    /*ai约会*/
    /**
     * 结束约会消息
     */
    const val END_DATING = "end_dating"
    /*支付流程5个点*/
    const val DATA_FILLING_POINT = "data_filling_point"
}
