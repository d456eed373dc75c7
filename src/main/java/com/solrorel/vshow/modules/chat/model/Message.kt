/*
 * Base for chat message types: it holds the rendered bean, and two messages count as equal when
 * their msgIDs match.
 */
package com.solrorel.vshow.modules.chat.model

abstract class Message : IMessage {

    var message: ChatMessageBean? = null

    override fun equals(other: Any?): Boolean {
        var result = false
        if (other is Message) {
            result = other.message!!.msgID == this.message!!.msgID
        }
        return result
    }

    /**
     * The hash depends only on the runtime class, so equal messages of one type share a hash.
     */
    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        return result
    }

}
