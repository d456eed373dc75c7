/*
 * Shared Observable that announces a changed list index, or NOTIFY_ALL (-1) when every entry
 * should refresh.
 */
package com.solrorel.vshow.modules.chat.observer

import java.util.Observable

class IndexMsgEvent: Observable() {

    companion object {
        const val NOTIFY_ALL = -1

        private var instance: IndexMsgEvent? = null

        fun getInstance(): IndexMsgEvent {
            if (instance == null) {
                synchronized(IndexMsgEvent::class.java) {
                    if (instance == null) {
                        instance = IndexMsgEvent()
                    }
                }
            }

            return instance!!
        }
    }

    fun onUpdateMessage(index: Int) {
        setChanged()
        notifyObservers(index)
    }

    fun onUpdateMessage() {
        onUpdateMessage(NOTIFY_ALL)
    }

    fun clear() {
        // After clear, getInstance builds a fresh instance, so observers registered on the old one
        // stop receiving events.
        instance = null
    }
}
