/*
 * Declares the four operations each chat message model supplies: row rendering, resend, save and
 * summary text.
 */
package com.solrorel.vshow.modules.chat.model

import android.app.Activity

import androidx.recyclerview.widget.RecyclerView

interface IMessage {
    fun showMessage(viewHolder: RecyclerView.ViewHolder, activity: Activity)
    fun repeat(activity: Activity)
    fun save()
    fun getSummary(): String
}
