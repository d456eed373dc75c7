package com.solrorel.vshow.modules.avchat

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.tencent.liteav.demo.beauty.TXBeautySDKManager
import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.beautylibrary.WTBeautySDKManager
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.RoomUserList
import com.solrorel.vshow.modules.avchat.userrecommend.UserRecommendFragment
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import kotlinx.android.synthetic.main.activity_avchat.*

class AVChatActivity : RootActivity() {
    private var answer = 0
    private lateinit var moreDialog: MoreDialog
    // Stays 0 until a remote user is known. It is sent as to_uid when an auto-popped call is
    // cancelled.
    private var remoteUid = 0
    private var txBeautySDKManager: TXBeautySDKManager? = null

    private var wtBeautySDKManager: WTBeautySDKManager? = null
    private val roomUserListDatas = ArrayList<RoomUserList.Data>()
    private val avChatEffectFragment = AVChatEffectsFragment()
    private val userRecommendFragment = UserRecommendFragment()
    private val bestAreaFragment = BestAreaHintFragment()
    private var autoPopLivePlayUrl = ""

    // Lays out the call screen, attaches the click handlers and adds the overlay fragments.
    private fun initView() {
        contentLayout.alpha = 0f
        with(backButton) {
            (layoutParams as ConstraintLayout.LayoutParams).topMargin =
                ScreenUtil.getStatusBarHeight() + ScreenUtil.dp2px(4)
            onClick {
                onBackPressed()
            }
        }
        callDuration.typeface = FontsUtil.centuryGothicBold
        with(avatar) {
            onClick {
                // The avatar's tag holds the remote uid. A missing or non-Int tag, or 0, opens
                // nothing.
                val remoteUid = (it.tag as? Int) ?: 0
                if (remoteUid != 0) {
                   toUserHomepage(remoteUid)
                }
            }
        }
        beforeCoverLayout.onClick(BeforeCoverClickListener(this))

        beforeSwitchCameraButton.onClick {
            avChatService.switchCamera()
        }
        with(startSpeedDatingButton) {
            onClick {
                // A null tag on beforeCover means no cover is set, so speed dating cannot start.
                if (beforeCover.tag == null) {
                    ToastUtils.showToast(R.string.start_speed_dating_no_cover_hint)
                    return@onClick
                }
                // Start only from idle. The coin-price button is locked once dating begins.
                if (AVChatStatusManager.isIdle()) {
                    changeChatCoinsButton.isEnabled = false
                    startSpeedDating()
                    ChannelLibrary.trackingEvent("startSpeedDating", "开播")
                }
            }
        }
        (userInfoLayout.layoutParams as ConstraintLayout.LayoutParams).topMargin =
            ScreenUtil.statusBarHeight + ScreenUtil.dp2px(16)


        ImageLoader.displayAnimatedWebp(this, R.drawable.lw_6s, giftButton)
        ImageLoader.displayAnimatedWebp(this, R.drawable.loading06s, loading)

        with(closeButton) {
            onClick {
                onCloseButtonClicked()
            }
        }

        with(rechargeButton) {
            onClick {
                showRechargeDialog(null)
            }
        }
        with(maskButton) {
            //控制点击遮罩后,文字描述与遮罩按钮的对齐
            post {
                val location = IntArray(2)
                maskButton.getLocationOnScreen(location)
                // Runs in post so the button has been laid out and its screen position is real.
                // The width is twice the distance from 16dp to the button's centre. For example, a
                // centre at 200px with 16dp = 48px gives 304px.
                firstCallMaleHint.layoutParams.width = (location[0] + width / 2 -
                        ScreenUtil.dp2px(16)) * 2
            }
            onClick {
                // Gender 1 toggles its own mask, while other users toggle the remote stream.
                if (PreferencesManager.getUserGender() == 1) {
                    openOrCloseMask(!it.isSelected)
                } else {
                    openOrCloseRemoteStream(!it.isSelected)
                }
            }
        }
        answerCallMaskLayout.onClick {
            // Only gender 1 reacts to this layout.
            if (PreferencesManager.userGender == 1) {
                openOrCloseMask(!it.isSelected)
            }
        }

        voiceButton.onClick {
            // isSelected still holds the old state here, so !isSelected is the target state for
            // both calls. It is flipped only after the calls.
            avChatService.mute(!it.isSelected)
            avChatEffectFragment.mute(!it.isSelected)
            it.isSelected = !it.isSelected
        }
        micButton.onClick {
            avChatService.micOff(!it.isSelected)
            it.isSelected = !it.isSelected
        }

        giftButton.onClick {
            giftDialog.show()
        }

        ImageLoader.displayAnimatedWebp(this, R.drawable.answer, answerCallButton)
        answerCallButton.onClick(AnswerCallClickListener(this))
        rejectCallButton.onClick {
            // A non-empty autoPopLivePlayUrl marks an automatically popped call. The server is
            // told of the cancel (type 2) before notAnswer runs.
            if (autoPopLivePlayUrl.isNotEmpty()) {
                AutoPopVideoChatManager.cancelAutoChatTo()
                post("coin/pop-chat-cancel")
                    .addParam("type", 2)
                    .addParam("to_uid", remoteUid)
                    .start()
            }
            notAnswer(true)
        }

        with(localPreviewLayout) {
            onClick {
                // A tap swaps the previews only when the tapped one is the small one.
                if (!isBigPreviewLocal()) {
                    switchBigPreviewLayout(this)
                }
            }
        }
        with(remotePreviewLayout) {
            onClick {
                if (isBigPreviewLocal()) {
                    switchBigPreviewLayout(this)
                }
            }
        }

        roomUserList.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        roomUserList.addItemDecoration(RoomUserListItemDecoration())
        roomUserList.adapter = RoomUserListAdapter(this, roomUserListDatas)

        //美颜按钮响应

        with(beforeBeautyButton) {

            onClick {
                // The WT beauty manager wins when both exist. With neither, the tap does nothing.
                if (wtBeautySDKManager != null) {
                    settingBeauty(it.id)
                } else if (txBeautySDKManager != null) {
                    settingTXBeauty(it.id)
                }

            }
        }


        changeChatCoinsButton.onClick(ChangeChatCoinsClickListener(this))

        // These ids mirror the inline buttons, and any other id is ignored.
        moreDialog = MoreDialog(this, View.OnClickListener {
            when (it.id) {
                R.id.beforeBeautyButton -> {
                    if (wtBeautySDKManager != null) {
                        settingBeauty(it.id)
                    } else if (txBeautySDKManager != null) {
                        settingTXBeauty(it.id)
                    }

                }
                R.id.beforeSwitchCameraButton -> {
                    avChatService.switchCamera()
                }
                R.id.hdButton -> {
                    switchHdMode(!it.isSelected)
                }
                else -> {
                }
            }
        })
        with(moreButton) {
            onClick {
                moreDialog.show()
            }
        }
        with(userAgreement) {
            onClick {
                val userAgreement = getString(R.string.user_agreement)
                toWebViewActivity("user/agreement?type=service", userAgreement)
            }
        }
        with(privacyAgreement) {
            onClick {
                val privacyAgreement = getString(R.string.privacy_agreement)
                toWebViewActivity("user/agreement?type=privacy", privacyAgreement)
            }
        }
        (minimizeButton.layoutParams as ConstraintLayout.LayoutParams).topMargin =
            ScreenUtil.statusBarHeight + ScreenUtil.dp2px(16)
        minimizeButton.onClick {
            // Sends the task to the background rather than finishing, so the call activity stays
            // alive.
            moveTaskToBack(true)
            // A visible unread prompt sends the user to MainActivity's chat tab. The prompt is
            // cleared either way.
            if (unreadChatMsgPrompt.alpha != 0f) {
                ActivityList.findActivity(MainActivity::class.java.name)
                    .takeIf { it.isNotEmpty() }
                    ?.let {
                        (it[0] as MainActivity).switchToTab(R.id.chatTab)
                    }
                ActivityList.showActivity(MainActivity::class.java)
            }
            unreadChatMsgPrompt.alpha = 0f
        }
        PressEffectUtil.addPressEffect(
            backButton,
            avatar,
            userAgreement,
            privacyAgreement,
            beforeCoverLayout,
            startSpeedDatingButton,
            beforeBeautyButton,
            beforeSwitchCameraButton,
            closeButton,
            moreButton,
            maskButton,
            voiceButton,
            micButton,
            giftButton,
            answerCallButton,
            rejectCallButton,
            rechargeButton,
            changeChatCoinsButton,
            minimizeButton,
            answerCallMaskLayout
        )

        // Fragments added later draw above earlier ones, so avChatEffectFragment sits on top.
        // commitAllowingStateLoss lets this commit even after state is saved, at the cost of
        // losing it on restore.
        supportFragmentManager.beginTransaction()
            .add(R.id.avChatContentLayout, userRecommendFragment)
            .add(R.id.avChatContentLayout, bestAreaFragment)
            .add(R.id.avChatContentLayout, avChatEffectFragment)
            .commitAllowingStateLoss()
    }

}
