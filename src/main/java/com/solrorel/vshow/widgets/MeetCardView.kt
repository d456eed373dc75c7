/*
 * Shows one speed-dating match inside a sliding card layout. It loads the match from the server,
 * fills in the person's details and plays their live stream muted, with buttons to call them or
 * move to another card. Every card shares one player and one video view held in the companion
 * object: the active card moves the view into its own layout, and a card stops the player only if
 * the view still carries that card's URL. The host layout drives each card through onSoonActive,
 * onActive, onSoonInActive and onInactive, and the screen's onResume and onPause gate playback. A
 * finished countdown, a failed call, an end_dating message and a country change all lead to
 * switchToNextCard.
 */
package com.solrorel.vshow.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.tencent.rtmp.ITXLivePlayListener
import com.tencent.rtmp.TXLiveConstants
import com.tencent.rtmp.TXLivePlayConfig
import com.tencent.rtmp.TXLivePlayer
import com.tencent.rtmp.ui.TXCloudVideoView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.SpeedDatingInfo
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.match.MatchActivity
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils

import kotlinx.android.synthetic.main.widget_meet_card_layout.view.*

import kotlin.random.Random

import org.json.JSONObject

/**
 * A card is reused: onInactive clears its data and hides its widgets, so the next activation loads
 * a new match.
 */
class MeetCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), SlideSwitchCardLayout.Card {

    /**
     * Stops onSoonActive and onActive from sending a second request while one is still pending.
     */
    private var requestingData = false
    private var active = false
    /**
     * Tags this card's HTTP requests, so onInactive cancels only this card's requests.
     */
    private val requestTag = toString()

    /**
     * True between onResume and onPause; switches and playback wait for it.
     */
    private var resume = false
    /**
     * True while a drag is partway through, set by onSoonInActive.
     */
    private var sliding = false
    /**
     * Set when a switch is asked for mid-slide; the switch then runs once the slide settles or the
     * card becomes active.
     */
    private var shouldSwitch = false

    var speedDatingInfo: SpeedDatingInfo? = null
    /**
     * Starts from the saved user country; onCountryChanged replaces it before the next request.
     */
    private var countryCode = PreferencesManager.userCountry

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_meet_card_layout, this, true)
        // Only the first card creates the shared player. Later cards reuse it, on later screens
        // too, so it holds the application's context and keeps no closed screen alive.
        if (videoPlayer == null) {
            // -1 is MATCH_PARENT, so the video fills whichever layout it is added to.
            videoView = TXCloudVideoView(context.applicationContext).apply { layoutParams = FrameLayout.LayoutParams(-1, -1) }
            videoPlayer = TXLivePlayer(context.applicationContext).apply {
                setPlayerView(videoView)
                enableHardwareDecode(true)
                // Equal minimum and maximum cache times pin the auto-adjusted buffer to one fixed
                // value.
                val config = TXLivePlayConfig()
                config.setAutoAdjustCacheTime(true)
                config.setMinAutoAdjustCacheTime(1.0f)
                config.setMaxAutoAdjustCacheTime(1.0f)
                setConfig(config)
                setMute(true)
            }
        }

        (findViewById<CardView>(R.id.cardView).layoutParams as ConstraintLayout.LayoutParams).topMargin = ScreenUtil.dp2px(12)
        // Shimmer settings for the loading skeleton that runs while a request is pending.
        skeletonLayout.setGradientCenterColorWidth(0.02f)
        skeletonLayout.setMaskWidth(0.6f)
        skeletonLayout.setShimmerAngle(32)
        skeletonLayout.setShimmerColor(0x36FFFFFF)
        skeletonLayout.setShimmerAnimationDuration(800)

        switchButton.onClick {
            // Disabled at once so repeated taps cannot start several switches;
            // animateShowCallAndSwitchButton enables it again.
            switchButton.isEnabled = false
            switchToNextCard()
        }
        callButton.onClick {
            call()
        }
        countDown.setOnUpdateListener {
            if (it == 0) {
                switchToNextCard()
            }
        }
        toHomePageClickView.onClick {
            // A missing match counts as uid 0, and no profile is opened for it.
            if (speedDatingInfo?.uid ?: 0 != 0) {
                HomePageActivity.to(context, speedDatingInfo!!.uid)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        PressEffectUtil.addPressEffect(switchButton, callButton)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        PressEffectUtil.removePressEffect(switchButton, callButton)
    }

    override val cardView: MeetCardView
        get() = this

    /**
     * Prefetches while the card is about to appear, so the data is often ready by onActive.
     */
    override fun onSoonActive() {
        if (!requestingData && speedDatingInfo == null) {
            requestDataFromServer()
        }
    }

    /**
     * Any switch deferred during a slide runs first; after that the card either requests data or,
     * if it already has some, starts playback.
     */
    override fun onActive() {
        active = true
        sliding = false
        if (shouldSwitch) {
            switchToNextCard()
        }
        if (speedDatingInfo == null) {
            if (!requestingData && speedDatingInfo == null) {
                requestDataFromServer()
            }
        } else {
            playVideoAndShowButtons()
        }
    }

    val interpolator = AccelerateInterpolator()
    override fun onSoonInActive(percent: Float, toLeftSlide: Boolean) {
        // Maps the slide so the button animation finishes at 40% of the travel. For example,
        // percent 0.2 gives per 0.5, a switch button scale of 1.25 and a call button scale and
        // alpha of 0.5.
        val per = (percent / 0.4f).coerceAtMost(1f)
        val revPer = 1 - per

        val switchButtonScale = 1f + per * 0.5f
        switchButton.scaleX = switchButtonScale
        switchButton.scaleY = switchButtonScale

        // Moves the switch button toward the middle of the card. With a width of 1080, a button
        // 200 wide at left 800 and 16dp equal to 48px: 540 - 100 - 800 - 48 = -408. At full
        // progress that is translationX -408 and translationY +204.
        val switchButtonContentCenterX = (width / 2).toFloat()
        val switchButtonViewCenterX = switchButtonContentCenterX - switchButton.width / 2f
        val leftSpace = switchButtonViewCenterX - switchButton.left - ScreenUtil.dp2px(16)
        val switchButtonTranslateX = leftSpace * per

        callButton.scaleX = revPer
        callButton.scaleY = revPer
        callButton.alpha = revPer
        switchButton.translationX = switchButtonTranslateX
        switchButton.translationY = -switchButtonTranslateX / 2f
        // At either end the drag has stopped. Only at 0, with the card back in place, does it run
        // a deferred switch or resume the video.
        if (percent == 0f || percent == 1f) {
            sliding = false
            if (percent == 0f) {
                if (shouldSwitch) {
                    switchToNextCard()
                } else {
                    videoPlayer!!.resume()
                }
            }
        } else {
            // The shared stream is paused while the card is being dragged.
            if (videoPlayer!!.isPlaying) {
                videoPlayer!!.pause()
            }
            sliding = true
        }
    }

    override fun onInactive() {
        // Undoes what playVideoAndShowButtons and requestDataFromServer set up: the message
        // receiver, the topic subscriptions and pending requests.
        MsgCenter.unRegisterMsgReceiver(msgReceiver)
        if (speedDatingInfo?.uid ?: 0 != 0) {
            MsgCenter.unSubscribe(*speedDatingInfo!!.datingServerTopic.toTypedArray())
        }
        Requester.cancelAll(requestTag)
        // Compares (url or "") with the view's tag. The player is only stopped if this card was
        // active and its URL is still on the shared view, so a stream another card started keeps
        // running.
        if (active && speedDatingInfo?.datingPlayUrl ?: "" == videoView!!.tag) {
            videoView!!.tag = null
            videoPlayer!!.setPlayListener(null)
            videoPlayer!!.stopPlay(true)
        }
        countDown.stopCountDown()
        countDown.visibility = View.GONE
        countDownHint.visibility = View.GONE
        callButton.animate().cancel()
        // Buttons are hidden and disabled here; animateShowCallAndSwitchButton shows them again
        // when playback next starts.
        callButton.scaleX = 0f
        callButton.scaleY = 0f
        callButton.alpha = 0f
        callButton.isEnabled = false
        switchButton.animate().cancel()
        switchButton.scaleX = 0f
        switchButton.scaleY = 0f
        switchButton.translationX = 0f
        switchButton.translationY = 0f
        switchButton.alpha = 0f
        switchButton.isEnabled = false
        emptyDataHint.visibility = View.GONE
        skeletonLayout.stopShimmerAnimation()
        cover.animate().cancel()
        contentLayout.animate().cancel()
        contentLayout.alpha = 0f
        active = false
        sliding = false
        shouldSwitch = false
        requestingData = false
        // With no data left, the next onSoonActive or onActive sends a fresh request.
        speedDatingInfo = null
    }

    fun onResume() {
        resume = true
        if (active) {
            // A countdown progress of zero leads to a switch instead of resuming the video.
            if (countDown.getProgress() > 0) {
                videoPlayer!!.resume()
            } else {
                switchToNextCard()
            }
        }
    }

    fun onPause() {
        resume = false
        if (active) {
            videoPlayer!!.pause()
        }
    }

    /**
     * Stores the new country, which the next request sends, then moves on to a new card.
     */
    fun onCountryChanged(countryCode: String) {
        this.countryCode = countryCode
        switchToNextCard()
    }

    internal fun switchToNextCard() {
        // Does nothing unless the card is both active and resumed, so switch requests made at
        // other times are dropped.
        if (active && resume) {
            if (sliding) {
                // Mid-slide: stop playback now and switch once the slide settles
                videoPlayer!!.setPlayListener(null)
                videoPlayer!!.stopPlay(true)
                cover.animate().cancel()
                // The cover fades back in over the stopped video.
                cover.animate().alpha(1f).setDuration(ANIMATION_DURATION).setInterpolator(interpolator).setListener(null).start()
                shouldSwitch = true
            } else {
                // Assumes the grandparent view is the SlideSwitchCardLayout; the slide direction
                // is chosen at random.
                shouldSwitch = false
                (parent.parent as SlideSwitchCardLayout).switch_(Random.nextBoolean())
            }
        }
    }

    private fun requestDataFromServer() {
        // A detached card does not request; onActive or onSoonActive will try again.
        if (!isAttachedToWindow) {
            return
        }
        skeletonLayout.startShimmerAnimation()
        requestingData = true
        // is_dating is 1 while AVChatManager reports it is working, otherwise 0.
        Requester.post("room/join-dating", requestTag).addParam("country", countryCode).addParam("is_dating", if (AVChatManager.working()) 1 else 0).start(SpeedDatingInfo::class.java) {
            // A successful reply with uid 0 means no match and shows the no-data hint; any error
            // code shows the load-failed hint. In both cases the shimmer stops and the request
            // flag clears.
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                speedDatingInfo = it
                if (it.uid != 0) {
                    // Falls back to the avatar when no dating cover is given.
                    ImageLoader.displayImage(context!!, if (it.datingCover.isEmpty()) it.avatar else it.datingCover, cover, false)
                    gender.setGenderAngAge(it.gender, it.age)
                    nickname.text = it.nickname
                    sign.text = it.sign
                    chatCoinsView.text = context.getString(R.string._chat_coins, OtherUtil.format3Num(it.videoChatPrice))
                    country.text = LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(it.country))
                    contentLayout.animate().cancel()
                    contentLayout.animate().alpha(1f).setDuration(ANIMATION_DURATION).setInterpolator(interpolator).start()
                    cover.animate().cancel()
                    // The opaque cover hides the video until the first frame arrives.
                    cover.alpha = 1f
                    // An inactive card only shows the details; onActive starts playback later.
                    if (active) {
                        playVideoAndShowButtons()
                    }
                } else {
                    emptyDataHint.setText(R.string.meet_no_data_hint)
                    emptyDataHint.visibility = View.VISIBLE
                }
            } else {
                emptyDataHint.setText(R.string.meet_load_failed_hint)
                emptyDataHint.visibility = View.VISIBLE
            }
            skeletonLayout.stopShimmerAnimation()
            requestingData = false
        }
    }

    /**
     * Registered for "end_dating" while a match plays. It switches cards through the main
     * dispatcher and returns true.
     */
    private val msgReceiver = { _: String, _: String, _: JSONObject ->
        launchWithMainDispatcher(this@MeetCardView) {
            switchToNextCard()
        }
        true
    }

    private fun playVideoAndShowButtons() {
        // The receiver is registered even when uid is 0; onInactive unregisters it either way.
        MsgCenter.registerMsgReceiver(msgReceiver, "end_dating")

        if (speedDatingInfo!!.uid != 0) {
            MsgCenter.subscribe(*speedDatingInfo!!.datingServerTopic.toTypedArray())
            animateShowCallAndSwitchButton()
            // The shared video view is moved into this card
            (videoView?.parent as? FrameLayout)?.removeView(videoView)
            videoLayout.addView(videoView)
            videoPlayer!!.setPlayListener(playListener)
            // The tag records which URL owns the player, for the check in onInactive.
            videoView!!.tag = speedDatingInfo!!.datingPlayUrl
            videoPlayer!!.startPlay(speedDatingInfo!!.datingPlayUrl, if (!speedDatingInfo!!.datingPlayUrl.startsWith("rtmp://", true)) TXLivePlayer.PLAY_TYPE_LIVE_FLV else TXLivePlayer.PLAY_TYPE_LIVE_RTMP)
            // Started but paused at once when the screen is not resumed; onResume continues it.
            if (!resume) {
                videoPlayer!!.pause()
            }
        }
    }

    /**
     * Each branch detaches the listener first, so the first frame, or the end of playback, is
     * handled only once.
     */
    private val playListener = object : ITXLivePlayListener {
        override fun onPlayEvent(event: Int, bundle: Bundle?) {
            if (event == TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME) {
                videoPlayer!!.setPlayListener(null)
                cover.animate().cancel()
                // The countdown starts only after the cover has faded out to show the video.
                cover.animate().alpha(0f).setDuration(ANIMATION_DURATION).setInterpolator(interpolator).setListener(object : AnimatorListenerAdapter() {
                    // Android calls onAnimationEnd after a cancel as well. This flag stops a
                    // cancelled fade, for example from a mid-slide switch, from starting the
                    // countdown.
                    private var cancelled = false
                    override fun onAnimationCancel(animation: Animator) {
                        cancelled = true
                    }
                    override fun onAnimationEnd(animation: Animator) {
                        if (!cancelled) {
                            startCountDown(speedDatingInfo!!.datingNextTime)
                        }
                    }
                }).start()
            } else if (event == TXLiveConstants.PLAY_EVT_PLAY_END || event == TXLiveConstants.PLAY_ERR_NET_DISCONNECT) {
                videoPlayer!!.setPlayListener(null)
                ToastUtils.showToast(R.string.play_video_failed)
                // When playback ends or the connection drops, the countdown still starts, so the
                // card moves on by itself.
                startCountDown(speedDatingInfo!!.datingNextTime)
            }
        }

        override fun onNetStatus(bundle: Bundle?) {

        }
    }

    /**
     * Both buttons fade and grow in over 128 ms; each is enabled only when its own animation ends.
     */
    private fun animateShowCallAndSwitchButton() {
        callButton.animate().cancel()
        callButton.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(128L).setInterpolator(DecelerateInterpolator()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                callButton.isEnabled = true
            }
        }).start()
        switchButton.animate().cancel()
        switchButton.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(128L).setInterpolator(DecelerateInterpolator()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                switchButton.isEnabled = true
            }
        }).start()
    }

    /**
     * Shows the countdown for the given number of seconds; when the countdown reaches 0, the
     * listener set in init switches cards.
     */
    internal fun startCountDown(seconds: Int) {
        countDown.startCountDown(seconds)
        countDown.visibility = View.VISIBLE
        countDownHint.visibility = View.VISIBLE
    }

    private fun call() {
        // The tracking event is sent only when the saved user gender is 1.
        if (PreferencesManager.userGender == 1) {
            ChannelLibrary.trackingEvent("maleCallClickFromCard")
        }
        if (speedDatingInfo != null) {
            // If the call result is false, the card moves on; if it is true and the card is hosted
            // by MatchActivity, that screen finishes with its transition.
            AVChatManager.call(OtherUtil.findContextTargetActivity(context)!!, speedDatingInfo!!.uid, true, "card") {
                if (!it) {
                    switchToNextCard()
                }
                if (it && context is MatchActivity) {
                    (context as MatchActivity).finishAfterTransition()
                }
            }
        }
    }

    /**
     * Shared by every card instance, so at most one stream plays at a time.
     */
    private companion object {
        const val ANIMATION_DURATION = 200L
        var videoPlayer: TXLivePlayer? = null
        private var videoView: TXCloudVideoView? = null
    }
}
