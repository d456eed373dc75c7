/*
 * Holds process-wide call state in a singleton. status tracks the current call phase and
 * speedDatingStatus tracks a separate speed-dating phase. The is* properties compare status by
 * identity, and LOCKING has no shortcut property.
 */
package com.solrorel.vshow.modules.avchat

object AVChatStatusManager {
    var status = Status.IDLE

    var speedDatingStatus = SpeedDatingStatus.NONE

    val isIdle: Boolean
        get() = Status.IDLE === status
    val isSpeedDating: Boolean
        get() = Status.SPEED_DATING === status
    val isCalling: Boolean
        get() = Status.CALLING === status
    val isIncoming: Boolean
        get() = Status.INCOMING === status
    val isChatting: Boolean
        get() = Status.CHATTING === status

    enum class Status {
        IDLE,
        SPEED_DATING,
        CALLING,
        INCOMING,
        CHATTING,
        LOCKING;
    }

    enum class SpeedDatingStatus {
        NONE,
        BEFORE_SPEED_DATING,
        SPEED_DATING
    }


}
