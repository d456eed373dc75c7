/*
 * Click handler for a fast-reply row. It copies that row's text into the chat input, moves the
 * cursor to the end of the text and opens the soft keyboard.
 */
package com.solrorel.vshow.modules.chat

import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.model.FastReplyList
import com.solrorel.vshow.widgets.ChatInputView

internal class ChatActivityWordsAdapterOnBindAction(
        private val self: ChatActivity.WordsAdapter,
        private val position: Int
    ) : (View) -> Unit {
        override fun invoke(it: View) {
            // The item at this position must be a FastReplyText; any other kind throws
            // ClassCastException.
            self.activity.findViewById<ChatInputView>(R.id.chatInputView).inputEdit.setText((self.activity.mFastReplyList[position] as FastReplyList.FastReplyText).text)
            self.activity.findViewById<ChatInputView>(R.id.chatInputView).inputEdit.setSelection((self.activity.mFastReplyList[position] as FastReplyList.FastReplyText).text.length)
            self.activity.findViewById<ChatInputView>(R.id.chatInputView).showSoftInputKeyboard()
        }
    }
