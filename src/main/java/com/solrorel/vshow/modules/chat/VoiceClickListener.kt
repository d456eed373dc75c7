/*
 * Requests voice permissions and shows the input view's voice keyboard only when they are granted.
 */
package com.solrorel.vshow.modules.chat

import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.widgets.ChatInputView

class VoiceClickListener(private val activity: ChatActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        activity.requestVoicePermissions {
            if (it) {
                activity.findViewById<ChatInputView>(R.id.chatInputView).showVoiceKeyboard()
            }
        }
    }
}
