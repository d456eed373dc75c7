/*
 * Reacts to MQTT connection changes. On connect, it fetches offline messages for chatUid; on
 * disconnect, it updates the chat text id.
 */
package com.solrorel.vshow.modules.chat

import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R

class MqttStatusHandler(private val chatActivity: ChatActivity) : (Boolean) -> Unit {

    override fun invoke(isConnected: Boolean) {
        if (isConnected) {
            // The fetch is posted to the chat list's message queue, so it runs on the UI thread
            // after pending work.
            chatActivity.findViewById<RecyclerView>(R.id.chatRecycler).post {
                chatActivity.presenter.getOfflineMessage(chatActivity.chatUid)
            }
        } else {
            chatActivity.updateChatTextId()
        }
    }

}
