/*
 * Shows a new-user prize offer as a dialog-style Activity, with its title, prize, unit and tips
 * text taken from intent extras. While it is open, a looping video effect plays from a cache copy
 * of an asset and the claim button pulses in size. Tapping the button posts to
 * "user/new-user-prize". On success with data, it sets an "isGet" true result, switches the first
 * MainActivity found in ActivityList to messages, and shows MainActivity. The close button and
 * Back report "isGet" false. onDestroy cancels the pulse and removes the press effects that
 * initView added.
 */
package com.solrorel.vshow.modules.main

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.FemalePrizeData
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.widgets.VideoEffectView
import java.io.File
import java.io.FileOutputStream

/**
 * The caller learns the outcome only through the boolean "isGet" result extra; no other result
 * data is set.
 */
class FemaleNewerDialog : RootActivity() {
    /**
     * Holds the infinitely repeating pulse so onDestroy can cancel it, since such an animator
     * keeps invoking its listener until cancelled.
     */
    private var scaleAnimator: ValueAnimator? = null
    private var scaleIntAnimator: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_female_newer)
        // Must follow setContentView, because initView looks up views in the inflated layout.
        initView()
        // A missing extra shows as empty text instead of failing on null.
        findViewById<TextView>(R.id.femaleNewerTitle).text = intent.getStringExtra("title") ?: ""
        findViewById<TextView>(R.id.femaleNewerIntegral).text = intent.getStringExtra("prize") ?: ""
        findViewById<TextView>(R.id.femaleNewerUnit).text = intent.getStringExtra("unit") ?: ""
        findViewById<TextView>(R.id.femaleNewerTips).text = intent.getStringExtra("tips") ?: ""

        // Example: a 720 px wide screen is below 1080 and gets the 540p asset, while 1080 px or
        // wider gets the full one.
        play(if (resources.displayMetrics.widthPixels < 1080) "red_heart_540p.mp4" else "red_heart.mp4")

        // Scale goes 1 to 0.72 in 480 ms and back again, so one full pulse takes 960 ms and
        // repeats until cancelled.
        val animator = ValueAnimator.ofFloat(1f, 0.72f).apply {
            duration = 480
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
        }
        animator.addUpdateListener {
            // The safe call makes a tick do nothing if the button is not found.
            findViewById<TextView>(R.id.femaleNewerButton)?.apply {
                val value = it.animatedValue as Float
                scaleX = value
                scaleY = value
            }
        }
        animator.start()
        scaleAnimator = animator

        ChannelLibrary.trackingEvent("展示新手红包")
    }

    override fun onDestroy() {
        super.onDestroy()
        scaleAnimator?.cancel()
        scaleAnimator = null
        scaleIntAnimator?.cancel()
        scaleIntAnimator = null
        // Removes the press effect from the same two views that initView gave it to.
        PressEffectUtil.removePressEffect(findViewById(R.id.femaleNewerButton), findViewById(R.id.femaleNewerClose))
    }

    override fun onBackPressed() {
        // Back counts as declining, the same as the close button.
        setResult(Activity.RESULT_OK, Intent().putExtra("isGet", false))
        super.onBackPressed()
    }

    private fun initView() {
        findViewById<TextView>(R.id.femaleNewerIntegral).typeface = FontsUtil.centuryGothicBold
        findViewById<TextView>(R.id.iv_title).typeface = FontsUtil.centuryGothicBold
        findViewById<TextView>(R.id.femaleNewerButton).onClick { initData() }
        findViewById<ImageView>(R.id.femaleNewerClose).onClick {
            setResult(Activity.RESULT_OK, Intent().putExtra("isGet", false))
            finishAfterTransition()
        }
        PressEffectUtil.addPressEffect(findViewById(R.id.femaleNewerButton), findViewById(R.id.femaleNewerClose))
    }

    private fun initData() {
        // The response is parsed as FemalePrizeData, and only its error code and data are checked.
        post(this, "user/new-user-prize")
                .start(FemalePrizeData::class.java) {
                    // On any error, nothing is set and the dialog stays open.
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        ChannelLibrary.trackingEvent("领取新手红包")
                        // A successful response with null data only records the tracking event and
                        // sets no result.
                        if (it.data != null) {
                            setResult(Activity.RESULT_OK, Intent().putExtra("isGet", true))
                            // Only the first MainActivity found is switched to messages, and
                            // nothing happens if none is found.
                            ActivityList.findActivity(MainActivity::class.java.name).apply {
                                if (isNotEmpty()) {
                                    (this[0] as MainActivity).switchToMessage()
                                }
                            }
                            // This dialog does not finish itself here; it only asks ActivityList
                            // to show MainActivity.
                            ActivityList.showActivity(MainActivity::class.java)
                        }
                    }
                }
    }

    // Copies the asset into the cache dir so the video view can play it from a file path
    private fun play(name: String) {
        // The cache file is named after the asset, so each call overwrites the copy from any
        // earlier call.
        val temp = File(cacheDir, name)
        val input = assets.open(name)
        val output = FileOutputStream(temp)
        val bytes = ByteArray(81960)
        var readLen: Int
        // read returns -1 at end of stream, and each chunk is written with exactly readLen bytes.
        while (true) {
            readLen = input.read(bytes)
            if (readLen != -1) {
                output.write(bytes, 0, readLen)
            } else break
        }
        // The output is flushed and closed before its path goes to the video view, so the file is
        // complete when playback starts.
        output.flush()
        output.close()
        input.close()
        findViewById<VideoEffectView>(R.id.videoEffectView).playVideoEffect(temp.absolutePath, true) {
            when (it) {
                // If the video is too large for the view, playback stops and, unless the 540p
                // asset was already playing, restarts with it. Other states are ignored.
                VideoEffectView.PlayState.PLAY_ERROR_OVER_SIZED -> {
                    // Because of the name check, the fallback happens at most once: if the 540p
                    // asset is also oversized, playback just stops.
                    findViewById<VideoEffectView>(R.id.videoEffectView).stop()
                    if (name != "red_heart_540p.mp4") play("red_heart_540p.mp4")
                }
                else -> {}
            }
        }
    }
}
