/*
 * Callback for a yes/no answer that, only on yes, starts ChatActivity and passes the stored
 * nickname, avatar and uid as intent extras under those same key names.
 */
package com.solrorel.vshow.modules.chat

import android.content.Context
import android.content.Intent

internal class ChatActivityCompanionToAction(
    private val context: Context,
    private val nickname: String,
    private val avatar: String,
    private val uid: Int
) : (Boolean) -> Unit {
    override fun invoke(isAgreed: Boolean) {
        if (isAgreed) {
            context.startActivity(
                Intent(context, ChatActivity::class.java)
                    .putExtra("nickname", nickname)
                    .putExtra("avatar", avatar)
                    .putExtra("uid", uid)
            )
        }
    }
}
