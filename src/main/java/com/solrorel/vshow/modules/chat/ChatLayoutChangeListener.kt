/*
 * Adjusts the chat screen when its layout height changes. While the gift dialog is open, a large
 * height jump is undone. Otherwise, when the layout shrinks, the chat list scrolls to its last
 * item.
 */
package com.solrorel.vshow.modules.chat

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.util.ScreenUtil

class ChatLayoutChangeListener(private val chatActivity: ChatActivity) : View.OnLayoutChangeListener {

    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // The threshold is keyboardHeight plus 96dp minus 300dp. For example, with keyboardHeight
        // 800px and 3px per dp, that is 800 + 288 - 900 = 188px, so a 200px jump resets the bottom
        // to its old value.
        if (chatActivity.isGiftDialogShow && Math.abs(bottom - oldBottom) > PreferencesManager.keyboardHeight + ScreenUtil.dp2px(96) - ScreenUtil.dp2px(300)) {
            v.bottom = oldBottom
        } else {
            if (bottom < oldBottom) {
                val chatRecycler = chatActivity.findViewById<RecyclerView>(R.id.chatRecycler)
                // The scroll is posted so that it runs after the current layout pass; any
                // exception it throws is ignored.
                chatRecycler.post {
                    try {
                        if (chatActivity.chatAdapter.itemCount > 0) {
                            chatRecycler.smoothScrollToPosition(chatActivity.lastItemPosition)
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

}
