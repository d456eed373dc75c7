/*
 * Shows a full-width, undimmed card with another user's profile, fetched from the server each time
 * it is shown. show(uid) stores the uid, sends a "user/info" request, adds press effects to the
 * avatar and both buttons, and then displays the card. A successful response fills the avatar,
 * nickname, gender and age, country, and signature, and keeps the nickname and avatar for the chat
 * action; an error code closes the card instead. The avatar, chat and video-call actions each
 * close the card afterwards, and tapping the content layout also closes it. dismiss removes the
 * press effects that show added.
 */
package com.solrorel.vshow.widgets

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout

import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.chat.ChatActivity
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.PressEffectUtil

class UserInfoCardDialog(activity: Activity) : AppCompatDialog(activity, 0) {

    /**
     * uid is set by show, while nickname and avatar keep their initial values until a successful
     * response arrives, so tapping chat before then passes those initial values.
     */
    private var uid = 0
    private var nickname = ""
    private var avatar = ""

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        // A dim amount of 0 leaves the screen behind the card undarkened.
        window!!.setDimAmount(0f)
        window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        setContentView(R.layout.dialog_user_info_card)
        findViewById<ConstraintLayout>(R.id.contentLayout)!!.onClick {
            dismiss()
        }
        findViewById<RoundImageView>(R.id.avatarView)!!.onClick {
            // Inside an AVChatActivity, the activity's own navigation method is called; any other
            // host opens HomePageActivity directly.
            when (activity) {
                is AVChatActivity -> activity.toUserHomepage(uid)
                else -> HomePageActivity.to(activity, uid)
            }
            dismiss()
        }
        findViewById<TextView>(R.id.chatButton)!!.onClick {
            // The two chat routes take their arguments in different orders: toChatActivity takes
            // the nickname before the avatar, whereas ChatActivity.to takes the avatar before the
            // nickname.
            when (activity) {
                is AVChatActivity -> activity.toChatActivity(uid, nickname, avatar)
                else -> ChatActivity.to(activity, uid, avatar, nickname)
            }
            dismiss()
        }
        findViewById<TextView>(R.id.videoChatButton)!!.onClick {
            AVChatManager.call(activity, uid)
            dismiss()
        }
    }

    /**
     * Every close path comes here, including the action buttons and the error callback, so the
     * press effects from show are undone each time.
     */
    override fun dismiss() {
        super.dismiss()
        val views = arrayOf<View>(findViewById<TextView>(R.id.chatButton)!!, findViewById<TextView>(R.id.videoChatButton)!!, findViewById<RoundImageView>(R.id.avatarView)!!)
        PressEffectUtil.removePressEffect(views)
    }

    fun show(uid: Int) {
        // uid must be stored before the request is built, because getDataFromServer reads it.
        this.uid = uid
        getDataFromServer()
        val views = arrayOf<View>(findViewById<TextView>(R.id.chatButton)!!, findViewById<TextView>(R.id.videoChatButton)!!, findViewById<RoundImageView>(R.id.avatarView)!!)
        PressEffectUtil.addPressEffect(views)
        super.show()
    }

    private fun getDataFromServer() {
        post(this, "user/info")
                .addParam("uid", uid)
                .addParam("infos", Apis.getApiUserInfo(
                        "avatar",
                        "nickname",
                        "gender",
                        "age",
                        "country",
                        "sign"
                ))
                .start(User::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        nickname = it.nickname
                        avatar = it.avatar
                        // The avatar is loaded at a requested size of 168 by 168.
                        ImageLoader.displayImage(context, it.avatar, findViewById<RoundImageView>(R.id.avatarView)!!, 168, 168)
                        findViewById<TextView>(R.id.nicknameView)!!.text = it.nickname
                        findViewById<GenderView>(R.id.genderView)!!.setGenderAngAge(it.gender, it.age)
                        // The server's country value is converted to a country code first, and
                        // that code is then turned into a display name.
                        findViewById<TextView>(R.id.countryView)!!.text = LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(it.country))
                        findViewById<TextView>(R.id.signView)!!.text = it.sign
                    } else {
                        // Any error code other than NO_ERROR closes the card, leaving no partly
                        // filled profile on screen.
                        dismiss()
                    }
                }
    }

}
