package com.solrorel.vshow.constants

/**
 * 记录通知使用的 NotificationId 和 Channel ID
 */

object NotificationIds {

    /**
     * 来电相关通知 ID & Channel ID
     */
    const val NOTIFICATION_INCOMING_CALL_CHANNEL_ID = "receiverMessage"
    const val INCOMING_TELEGRAM_CHANNEL_ID = "incomingTelegram"
    /**
     * Reusing one fixed ID makes a new notify replace the previous notification.
     */
    const val INCOMING_TELEGRAM_NOTIFICATION_ID = 4982

}
