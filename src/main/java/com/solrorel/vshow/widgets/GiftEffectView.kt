/*
 * Queues incoming gift logs and plays them one at a time. Each gift shows a fading banner with
 * two-colour hint text and a sweeping halo, then plays a video effect file, downloading it into
 * the effects directory first if it is not there. addGiftLog appends to the queue and starts
 * playNextEffect only when nothing is playing. playNextEffect and showGiftEffect then call each
 * other until the queue is empty, which clears playingEffect. The choice between 1080p and 540p
 * files is stored in shared preferences, and a nonzero remote uid must be set or showGiftEffect
 * drops the whole queue.
 */
package com.solrorel.vshow.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.solrorel.vshow.R
import com.solrorel.vshow.constants.FileDirs
import com.solrorel.vshow.model.GiftLog
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.util.DownloadManager
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.ScreenUtil

import java.io.File

class GiftEffectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Activity that hosts the context; the !! throws during construction if the lookup returns
     * null.
     */
    private val activity: Activity
    private val giftEffectFileDir = FileDirs.giftEffectsDir.absolutePath
    /**
     * First in, first out: addGiftLog appends at the end and playNextEffect removes index 0, while
     * an oversized-error gift is put back at index 0.
     */
    private val giftEffectQueue = arrayListOf<GiftLog>()
    /**
     * Repeats forever once started, fading the halo 0→1→0 while sliding it right. It is started by
     * showGiftHintBanner and on attach, and cancelled on detach and by the banner's fade-to-zero
     * listener.
     */
    private val haloAnimator: ValueAnimator
    private var canPlayHDEffect = true
    private var mute = true
    /**
     * True from the moment a gift is dequeued until playNextEffect finds the queue empty or
     * remoteUid is 0; it stops addGiftLog from starting a second chain.
     */
    private var playingEffect = false
    /**
     * Zero makes showGiftEffect abandon the current gift and everything queued.
     */
    private var remoteUid = 0
    /**
     * When false, showGiftHintBanner and hideGiftHintBanner return at once.
     */
    private var showBanner = true

    init {
        LayoutInflater.from(context).inflate(R.layout.widgets_gift_effect_view, this, true)

        activity = OtherUtil.findContextTargetActivity(context)!!
        ImageLoader.displayAnimatedWebp(activity, R.drawable.gift_wing, findViewById(R.id.giftBannerWingView))
        ImageLoader.displayAnimatedWebp(activity, R.drawable.blingbling_1s, findViewById(R.id.giftBlingBlingView))

        val haloAlphaAnimator = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f, 0.0f)
        // The end offset scales with screen width, e.g. a 1080 px wide screen slides the halo to
        // 691.2 px.
        val haloTxAnimator = PropertyValuesHolder.ofFloat("tx", 0.0f, 0.64f * resources.displayMetrics.widthPixels)
        haloAnimator = ValueAnimator.ofPropertyValuesHolder(haloAlphaAnimator, haloTxAnimator)
        haloAnimator.repeatCount = ValueAnimator.INFINITE
        haloAnimator.duration = GiftEffectView.BANNER_HALO_ANIMATION_DURATION
        haloAnimator.interpolator = AccelerateDecelerateInterpolator()
        haloAnimator.addUpdateListener { valueAnimation ->
            findViewById<ImageView>(R.id.haloView).alpha = valueAnimation.getAnimatedValue("alpha") as Float
            findViewById<ImageView>(R.id.haloView).translationX = valueAnimation.getAnimatedValue("tx") as Float
        }

        (findViewById<ConstraintLayout>(R.id.giftBanner).layoutParams as LayoutParams).topMargin =
            ScreenUtil.statusBarHeight + ScreenUtil.dp2px(48)

        // One listener on the banner's property animator serves every later fade. Only a fade that
        // ends fully transparent stops the halo and clears the hint view's selected state set in
        // showGiftHintBanner.
        findViewById<ConstraintLayout>(R.id.giftBanner).animate().setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (findViewById<ConstraintLayout>(R.id.giftBanner).alpha == 0.0f) {
                    haloAnimator.cancel()
                    findViewById<TextView>(R.id.giftBannerHintView).isSelected = false
                }
            }
        })
        // The banner starts hidden, so onAttachedToWindow does not start the halo before any gift
        // arrives.
        findViewById<ConstraintLayout>(R.id.giftBanner).alpha = 0.0f

        canPlayHDEffect = PreferencesManager.otherSharedPreferences.getBoolean("can_play_hd_effect", true)
        // Screens narrower than 1080 px turn HD off and store that, so later instances read false
        // and skip this check.
        if (canPlayHDEffect && resources.displayMetrics.widthPixels < 1080) {
            disablePlayHDEffect()
        }
    }

    /**
     * While a chain is running the new log only waits in the queue; the running chain reaches it
     * through playNextEffect.
     */
    fun addGiftLog(giftLog: GiftLog) {
        giftEffectQueue.add(giftLog)
        if (!playingEffect) {
            playNextEffect()
        }
    }

    fun mute(mute: Boolean) {
        this.mute = mute
        findViewById<VideoEffectView>(R.id.effectView).setMute(mute)
    }

    /**
     * Clears the pending gifts, stops the current effect and hides the banner at once without a
     * fade.
     */
    fun cancelAll() {
        giftEffectQueue.clear()
        findViewById<VideoEffectView>(R.id.effectView).stop()
        hideGiftHintBanner(false)
    }

    fun setRemoteUid(remoteUid: Int) {
        this.remoteUid = remoteUid
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restarts the halo that onDetachedFromWindow cancelled, but only if the banner is still
        // at least partly visible.
        if (findViewById<ConstraintLayout>(R.id.giftBanner).alpha > 0.0f) {
            haloAnimator.start()
        }
    }

    override fun onDetachedFromWindow() {
        haloAnimator.cancel()
        super.onDetachedFromWindow()
    }

    fun setShowBanner(showBanner: Boolean) {
        this.showBanner = showBanner
        // Cancels any running fade and sets alpha to 0 directly; later show and hide calls then do
        // nothing until the banner is allowed again.
        if (!showBanner) {
            findViewById<ConstraintLayout>(R.id.giftBanner).animate().cancel()
            findViewById<ConstraintLayout>(R.id.giftBanner).alpha = 0.0f
        }
    }

    /**
     * Takes the head of the queue, shows its banner and picks an effect URL. It then plays the
     * local file or plays after a download. Each path that cannot play hides the banner and
     * recurses to the next gift.
     */
    private fun playNextEffect() {
        if (giftEffectQueue.isEmpty()) {
            playingEffect = false
            return
        }
        playingEffect = true
        val giftLogEntry = giftEffectQueue.removeAt(0)
        ImageLoader.displayImage(activity, giftLogEntry.data.filename, findViewById(R.id.giftThumbView))

        val hintText =
            if (giftLogEntry.toUid == PreferencesManager.uid) {
                activity.getString(
                    R.string._send_gift_receiver_hint,
                    giftLogEntry.nickname,
                    giftLogEntry.data.name,
                    OtherUtil.format3Num(giftLogEntry.data.price)
                )
            } else {
                activity.getString(
                    R.string._send_gift_sender_hint,
                    giftLogEntry.toNickname,
                    giftLogEntry.data.name,
                    OtherUtil.format3Num(giftLogEntry.data.price)
                )
            }

        // Text before the gift name gets one colour and the rest gets another: if the name starts
        // at index 12 of a 30-character hint, the spans cover 0–12 and 12–30.
        val boldStartIndex = hintText.indexOf(giftLogEntry.data.name)
        if (boldStartIndex != -1) {
            // Create a spannable string
            val spannableString = SpannableString(hintText)
            spannableString.setSpan(
                ForegroundColorSpan(0xFFFFFEDE.toInt()),
                0,
                boldStartIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                ForegroundColorSpan(0xFFFFFB6E.toInt()),
                boldStartIndex,
                spannableString.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            showGiftHintBanner(spannableString)
        } else {
            // If the gift name is not found in the hint, the text is shown with no colour spans.
            showGiftHintBanner(hintText)
        }

        // Url maybe empty string
        var effectUrl =
            if (canPlayHDEffect) {
                giftLogEntry.data.effect1080p
            } else {
                giftLogEntry.data.effect540p
            }
        // In HD mode a missing 1080p URL falls back to 540p; in 540p mode no 1080p file is tried.
        if (effectUrl.isEmpty() && canPlayHDEffect) {
            effectUrl = giftLogEntry.data.effect540p
        }
        // With no URL at either size the gift is skipped and the chain moves on.
        if (effectUrl.isEmpty()) {
            hideGiftHintBanner()
            playNextEffect()
            return
        }

        // The local cache name comes from the URL, and whether that file exists decides between
        // playing now and downloading.
        val effectFile = File(giftEffectFileDir, OtherUtil.getFileName(effectUrl))
        if (!effectFile.exists()) {
            // post runs each follow-up on the view's UI thread. Download states other than
            // SUCCESS, FAILED and CANCELLED are ignored.
            DownloadManager.download(Apis.getAssetsFullUrl(effectUrl), giftEffectFileDir) { status, _, _, _ ->
                if (status == DownloadManager.DownloadStatus.SUCCESS) {
                    post {
                        showGiftEffect(giftLogEntry, effectFile, giftLogEntry.data.loopCount)
                    }
                } else if (status == DownloadManager.DownloadStatus.FAILED || status == DownloadManager.DownloadStatus.CANCELLED) {
                    post {
                        hideGiftHintBanner()
                        playNextEffect()
                    }
                }
            }
        } else {
            showGiftEffect(giftLogEntry, effectFile, giftLogEntry.data.loopCount)
        }
    }

    /**
     * Drives the loops recursively: each completion calls again with loopCount − 1, and a count of
     * 0 or less hands over to the next gift.
     */
    private fun showGiftEffect(giftLogEntry: GiftLog, effectFile: File, loopCount: Int) {
        // Ends the whole chain, so the next addGiftLog starts again from playNextEffect and
        // reaches this check once more.
        if (remoteUid == 0) {
            giftEffectQueue.clear()
            hideGiftHintBanner()
            playingEffect = false
            return
        }
        if (loopCount <= 0) {
            hideGiftHintBanner()
            playNextEffect()
            return
        }
        findViewById<VideoEffectView>(R.id.effectView).playVideoEffect(
            effectFile.absolutePath,
            false
        ) { playState ->
            when (playState) {
                VideoEffectView.PlayState.PLAYING -> {
                    // The effect view stays transparent between plays and becomes visible only
                    // once playback reports PLAYING.
                    findViewById<VideoEffectView>(R.id.effectView).alpha = 1.0f
                }

                VideoEffectView.PlayState.PLAY_COMPLETION, VideoEffectView.PlayState.PLAY_ERROR_UNKNOWN -> {
                    findViewById<VideoEffectView>(R.id.effectView).alpha = 0.0f
                    // Each loop replays the same file, so a loop count of 3 plays it three times.
                    // At 0 the banner hides and the next queued gift starts. Errors also use up a
                    // loop.
                    showGiftEffect(giftLogEntry, effectFile, loopCount - 1)
                }

                VideoEffectView.PlayState.STOP_PLAY -> {
                    findViewById<VideoEffectView>(R.id.effectView).alpha = 0.0f
                    // A stop ends this gift without replaying its remaining loops.
                    showGiftEffect(giftLogEntry, effectFile, 0)
                }

                VideoEffectView.PlayState.PLAY_ERROR_OVER_SIZED -> {
                    // HD is turned off for good and the same gift goes back to the front of the
                    // queue. Ending it with 0 loops hides the banner and calls playNextEffect,
                    // which takes that gift again and now picks the 540p URL.
                    disablePlayHDEffect()
                    giftEffectQueue.add(0, giftLogEntry)
                    showGiftEffect(giftLogEntry, effectFile, 0)
                }

                else -> {}
            }
        }
    }

    private fun showGiftHintBanner(hint: CharSequence) {
        if (!showBanner) {
            return
        }
        findViewById<TextView>(R.id.giftBannerHintView).apply {
            text = hint
            isSelected = true
        }
        // Cancelling first stops a running fade-out, so the new fade-in starts from the current
        // alpha.
        findViewById<ConstraintLayout>(R.id.giftBanner).animate().cancel()
        findViewById<ConstraintLayout>(R.id.giftBanner).animate()
            .alpha(1.0f).setDuration(GiftEffectView.BANNER_ANIMATION_DURATION).start()
        haloAnimator.start()
    }

    /**
     * With playAnimation false, alpha is set to 0 at once, as cancelAll needs.
     */
    private fun hideGiftHintBanner(playAnimation: Boolean = true) {
        if (!showBanner) {
            return
        }
        findViewById<ConstraintLayout>(R.id.giftBanner).animate().cancel()
        if (playAnimation) {
            findViewById<ConstraintLayout>(R.id.giftBanner).animate()
                .alpha(0.0f).setDuration(GiftEffectView.BANNER_ANIMATION_DURATION).start()
        } else {
            findViewById<ConstraintLayout>(R.id.giftBanner).alpha = 0.0f
        }
    }

    /**
     * Takes effect for this view at once and, because it is saved with apply, for later instances
     * through init.
     */
    private fun disablePlayHDEffect() {
        canPlayHDEffect = false
        PreferencesManager.otherSharedPreferences.edit().putBoolean("can_play_hd_effect", false).apply()
    }

    private companion object {
        /**
         * Both durations are in milliseconds: 200 for banner fades and 1000 for one halo sweep.
         */
        const val BANNER_ANIMATION_DURATION = 200L
        const val BANNER_HALO_ANIMATION_DURATION = 1000L
    }
}
