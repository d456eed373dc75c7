/*
 * Shows a withdrawal prize as a dialog-style Activity that is started through show(), which packs
 * MsgData.SpecialParams fields into intent extras. onCreate shows the title, rmb amount, unit and
 * first tips line. Meanwhile a cache copy of a video asset plays in a loop and the claim button
 * pulses. Tapping the button posts to "withdraw/get-prize". On success it records an event, sets
 * an "isGet" true result and closes. The close button sets "isGet" false, and onDestroy cancels
 * the pulse and removes the press effects.
 */
package com.solrorel.vshow.modules.main

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.FemalePrizeData
import com.solrorel.vshow.model.MsgData
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.widgets.VideoEffectView
import java.io.File
import java.io.FileOutputStream

class FemalePrizeDialog : RootActivity() {
    companion object {

        /**
         * The extra keys written here must match the ones onCreate reads back.
         */
        fun show(context: Context, param: MsgData.SpecialParams) {
            context.startActivity(Intent(context, FemalePrizeDialog::class.java)
                    .putExtra("title", param.title)
                    .putExtra("content", param.content)
                    .putExtra("rmb", param.rmb)
                    .putExtra("tips1", param.tips1)
                    .putExtra("tips2", param.tips2)
                    .putExtra("unit", param.unit)
            )

        }

    }

    /**
     * Kept so onDestroy can cancel the endless pulse animator.
     */
    private var scaleAnimator: ValueAnimator? = null
    private var scaleIntAnimator: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_female_prize)
        initView()
        // Only the title has a fallback, the R.string.cash_award text, while other missing extras
        // become empty text.
        findViewById<TextView>(R.id.iv_title).text = intent.getStringExtra("title") ?: getString(R.string.cash_award)
        findViewById<TextView>(R.id.femalePrizeIntegral).text = intent.getStringExtra("rmb") ?: ""
        findViewById<TextView>(R.id.femalePrizeUnit).text = intent.getStringExtra("unit") ?: ""
        findViewById<TextView>(R.id.femalePrizeTips).text = intent.getStringExtra("tips1") ?: ""

        // Example: a 1440 px wide screen is not below 1080, so it plays "withdraw_prize.mp4", and
        // a 720 px screen gets the 540 version.
        play(if (resources.displayMetrics.widthPixels < 1080) "withdraw_prize_540.mp4" else "withdraw_prize.mp4")

        // The button shrinks to 72% and grows back, each way taking 480 ms, with no end until
        // cancelled.
        val animator = ValueAnimator.ofFloat(1f, 0.72f).apply {
            duration = 480
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
        }
        animator.addUpdateListener {
            // If the button is missing, the safe call skips the scale update.
            findViewById<TextView>(R.id.femalePrizeButton)?.apply {
                val value = it.animatedValue as Float
                scaleX = value
                scaleY = value
            }
        }
        animator.start()
        scaleAnimator = animator

        ChannelLibrary.trackingEvent("展示提现奖励")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops the infinite repeat, and clearing the field drops the reference.
        scaleAnimator?.cancel()
        scaleAnimator = null
        scaleIntAnimator?.cancel()
        scaleIntAnimator = null
        // Matches the addPressEffect call in initView on the same button and close views.
        PressEffectUtil.removePressEffect(findViewById(R.id.femalePrizeButton), findViewById(R.id.femalePrizeClose))
    }

    private fun initView() {
        findViewById<TextView>(R.id.femalePrizeIntegral).typeface = FontsUtil.centuryGothicBold
        findViewById<TextView>(R.id.iv_title).typeface = FontsUtil.centuryGothicBold
        findViewById<TextView>(R.id.femalePrizeButton).onClick { initData() }
        findViewById<ImageView>(R.id.femalePrizeClose).onClick {
            // Closing without claiming reports "isGet" false before the exit transition.
            setResult(Activity.RESULT_OK, Intent().putExtra("isGet", false))
            finishAfterTransition()
        }
        PressEffectUtil.addPressEffect(findViewById(R.id.femalePrizeButton), findViewById(R.id.femalePrizeClose))

    }

    private fun initData() {
        // The reply is parsed into FemalePrizeData, but only its error code is checked.
        post(this, "withdraw/get-prize")
                .start(FemalePrizeData::class.java) {
                    // Failed requests leave the dialog open with no result set.
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        ChannelLibrary.trackingEvent("领取提现奖励")
                        // Unlike the new-user dialog, success here does not check data and closes
                        // this dialog itself.
                        setResult(Activity.RESULT_OK, Intent().putExtra("isGet", true))
                        finishAfterTransition()
                    }
                }
    }

    // Copies the asset into the cache dir so the video view can play it from a file path
    private fun play(name: String) {
        // The same cache file name is reused, so a later call overwrites the earlier copy.
        val temp = File(cacheDir, name)
        val input = assets.open(name)
        val output = FileOutputStream(temp)
        val bytes = ByteArray(81960)
        var readLen: Int
        // Loops until read returns -1, writing only the readLen bytes filled each time.
        while (true) {
            readLen = input.read(bytes)
            if (readLen != -1) {
                output.write(bytes, 0, readLen)
            } else break
        }
        // The file must be fully written and closed before its path goes to the video view.
        output.flush()
        output.close()
        input.close()
        // The callback receives play states, and only the oversized error gets handled.
        findViewById<VideoEffectView>(R.id.videoEffectView).playVideoEffect(temp.absolutePath, true) {
            when (it) {
                // If the video is too large for the view, playback stops and, unless the 540p
                // asset was already playing, restarts with it. Other states are ignored.
                VideoEffectView.PlayState.PLAY_ERROR_OVER_SIZED -> {
                    // The name check keeps the 540 fallback to a single retry.
                    findViewById<VideoEffectView>(R.id.videoEffectView).stop()
                    if (name != "withdraw_prize_540.mp4") play("withdraw_prize_540.mp4")
                }
                else -> {}
            }
        }
    }
}
