/*
 * Shows the chat-up layout only while chatUpList has entries, checking 200 ms after the call, so
 * list changes made in that window still count.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import android.widget.LinearLayout
import com.solrorel.vshow.R

fun SquareActivity.checkSquareLayout() {
    val chatUpLayout = findViewById<LinearLayout>(R.id.squareChatUpLayout)
    chatUpLayout.postDelayed({
        val chatUpLayout = findViewById<LinearLayout>(R.id.squareChatUpLayout)
        chatUpLayout.visibility = if (chatUpList.isNotEmpty()) View.VISIBLE else View.GONE
    }, 200)

}
