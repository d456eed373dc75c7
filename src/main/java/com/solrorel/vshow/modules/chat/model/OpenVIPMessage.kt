/*
 * Renders a chat prompt to open VIP, unless the stored user gender is 2. In that case it calls
 * ChatActivity's femaleShowVIPGuide instead and leaves the row hidden. Otherwise the button label,
 * description and icon come from the JSON payload, with the go_open string and an empty
 * description as fallbacks. The button then opens VIPActivity.
 */
package com.solrorel.vshow.modules.chat.model

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.solrorel.vshow.R
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.chat.ChatViewHolder
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.VIPActivity
import com.solrorel.vshow.util.ImageLoader

class OpenVIPMessage (chatMessage: ChatMessageBean) : Message() {

    init {
        message = chatMessage
    }

    override fun showMessage(viewHolder: RecyclerView.ViewHolder, activity: Activity) {
        viewHolder as ChatViewHolder
        val json = JsonParser.parseString(this.message!!.json)
        val jsonObject = json.asJsonObject
        // Exceptions while reading payload fields are swallowed, leaving the views as set so far.
        try {
            // When the host is not a ChatActivity, the as? cast yields null and nothing is shown
            // or called.
            if (PreferencesManager.userGender == 2){//女会员不显示
                (activity as? ChatActivity)?.femaleShowVIPGuide()
            }else{
                viewHolder.chatOpenVIPLayout.visibility = View.VISIBLE
                viewHolder.chatOpenVipClick.text = if (jsonObject.has("btn_text"))
                    jsonObject.get("btn_text").asString
                else activity.getString(R.string.go_open)
                // The empty-string fallback keeps a reused holder from showing an earlier
                // description.
                viewHolder.chatOpenVipDescription.text = if (jsonObject.has("text"))
                    jsonObject.get("text").asString
                else ""
                if (jsonObject.has("icon")) {
                    val icon = jsonObject.get("icon").asString
                    ImageLoader.displayImage(activity,icon,viewHolder.chatOpenVipImage)
                }
                viewHolder.chatOpenVipClick onClick {
                    activity.startActivity(Intent(activity, VIPActivity::class.java))
                }
            }
        }catch (e:Exception){

        }
    }

    override fun save() {

    }

    override fun repeat(activity: Activity) {

    }

    override fun getSummary(): String = message!!.content

}
