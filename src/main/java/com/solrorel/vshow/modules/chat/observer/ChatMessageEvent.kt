/*
 * Shared Observable that broadcasts chat-message updates. getInstance lazily creates one instance,
 * onUpdateMessage pushes any payload to every observer, and clear drops the shared reference.
 */
package com.solrorel.vshow.modules.chat.observer

import java.util.Observable

class ChatMessageEvent: Observable() {

    companion object {
        private var instance: ChatMessageEvent? = null

        fun getInstance(): ChatMessageEvent {
            if (instance == null) {
                synchronized(ChatMessageEvent::class.java) {
                    if (instance == null) {
                        instance = ChatMessageEvent()
                    }
                }
            }

            return instance!!
        }
    }

    fun onUpdateMessage(message: Any) {
        // Without setChanged, Observable.notifyObservers sends nothing.
        setChanged()
        notifyObservers(message)
    }

    fun clear() {
        instance = null
    }
}
