/*
 * Shows a modal reward dialog: the caller passes a coin count and an image folder path, and the
 * dialog fills its views and plays a chain of entrance animations before it appears. show() runs
 * bindRes, then playAnimator, then adds the press effect and shows the window. Each entrance step
 * starts from the end callback of the one before it. The three looping ValueAnimator fields are
 * created inside those callbacks and stopped and cleared by dismiss(). Tapping the receive button
 * posts a request; the dialog closes when the result code is NO_ERROR or CUSTOM_ERROR.
 */
package com.solrorel.vshow.modules.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ToastUtils

class GiveAwayCoinsDialog(private val activity: Activity): AppCompatDialog(activity) {

    /**
     * One linear interpolator is shared by all three looping animators, so each spins or cycles at
     * a steady speed with no easing where a loop restarts.
     */
    val interpolator = LinearInterpolator()
    /**
     * The three looping animators stay null until playAnimator's callbacks create them, and
     * dismiss() sets them back to null.
     */
    var guangYunAnimator : ValueAnimator ? = null
    var starAnimator : ValueAnimator ? = null
    var star2Animator : ValueAnimator ? = null

    init {
        setWindowAttributes(DialogStyle.STYLE_NORMAL_DIALOG)
        window!!.setDimAmount(0.5f)
        setContentView(R.layout.dialog_give_away_coins)
        // Back press and outside taps cannot close the dialog; within this class, dismiss() is
        // called only from receive().
        setCancelable(false)

        findViewById<TextView>(R.id.receiveButton)!!.onClick {
            receive()
        }
    }

    /**
     * The looping animators repeat forever, so they must be cancelled here or they would keep
     * rotating views of a closed dialog; the press effect added in show() is removed here to
     * match.
     */
    override fun dismiss() {
        super.dismiss()

        guangYunAnimator?.cancel()
        starAnimator?.cancel()
        star2Animator?.cancel()
        guangYunAnimator = null
        starAnimator = null
        star2Animator = null

        PressEffectUtil.removePressEffect(findViewById<TextView>(R.id.receiveButton))
    }

    /**
     * The order matters: views are bound and reset to their hidden starting state before show(),
     * so the first frame does not flash the end state of a previous showing.
     */
    fun show(coins: String, resPath: String) {
        bindRes(coins, resPath)
        playAnimator()
        PressEffectUtil.addPressEffect(findViewById<TextView>(R.id.receiveButton))
        show()
    }

    private fun bindRes(coins: String, resPath: String) {

        findViewById<TextView>(R.id.titleView)!!.isSelected = true
        findViewById<TextView>(R.id.coinsView)!!.typeface = FontsUtil.centuryGothicBold

        // The count is shown with an "x" prefix after OtherUtil.format3Num formats it.
        findViewById<TextView>(R.id.coinsView)!!.text = "x" + OtherUtil.format3Num(coins)

        // Every image path is resPath plus a fixed file name. All eight decorative stars share
        // star.png, and the two coin stars share star_2.png.
        ImageLoader.displayImage(activity, "$resPath/title_bg.png", findViewById<ImageView>(R.id.titleBg))
        ImageLoader.displayImage(activity, "$resPath/pic_bg_light.png", findViewById<ImageView>(R.id.guangYun))
        ImageLoader.displayImage(activity, "$resPath/pic_coins.png", findViewById<ImageView>(R.id.coinsLogo))

        val starPath = "$resPath/star.png"
        ImageLoader.displayImage(activity, starPath, findViewById<ImageView>(R.id.bigStarStart))
        ImageLoader.displayImage(activity, starPath, findViewById<ImageView>(R.id.bigStarEnd))
        ImageLoader.displayImage(activity, starPath, findViewById<ImageView>(R.id.middleStarStart))
        ImageLoader.displayImage(activity, starPath, findViewById<ImageView>(R.id.middleStarEnd))
        ImageLoader.displayImage(activity, starPath, findViewById<ImageView>(R.id.minStarStartTop))
        ImageLoader.displayImage(activity, starPath, findViewById<ImageView>(R.id.minStarEndTop))
        ImageLoader.displayImage(activity, starPath, findViewById<ImageView>(R.id.minStarEndBottom))
        ImageLoader.displayImage(activity, starPath, findViewById<ImageView>(R.id.minStarStartBottom))

        val star2Path = "$resPath/star_2.png"
        ImageLoader.displayImage(activity, star2Path, findViewById<ImageView>(R.id.coinStarStartTop))
        ImageLoader.displayImage(activity, star2Path, findViewById<ImageView>(R.id.coinStarEndBottom))
    }

    /**
     * Timeline: the title scales and fades in over 400 ms, then the coin logo and count fade in
     * together over 400 ms. After the count's fade ends, the glow starts spinning and the stars
     * pop in, then the button fades in, and only after that do the coin stars start twinkling.
     */
    private fun playAnimator() {

        // Calling resetViewAnimator with the default argument also zeroes the scale, so these
        // views grow from nothing. Calls with false only hide the view and keep its layout scale.
        findViewById<ConstraintLayout>(R.id.titleLayout)!!.resetViewAnimator()
        findViewById<ImageView>(R.id.guangYun)!!.resetViewAnimator(false)
        findViewById<ImageView>(R.id.coinsLogo)!!.resetViewAnimator(false)
        findViewById<TextView>(R.id.coinsView)!!.resetViewAnimator(false)
        findViewById<TextView>(R.id.receiveButton)!!.resetViewAnimator(false)

        findViewById<ImageView>(R.id.bigStarStart)!!.resetViewAnimator()
        findViewById<ImageView>(R.id.bigStarEnd)!!.resetViewAnimator()
        findViewById<ImageView>(R.id.middleStarStart)!!.resetViewAnimator()
        findViewById<ImageView>(R.id.middleStarEnd)!!.resetViewAnimator()
        findViewById<ImageView>(R.id.minStarStartTop)!!.resetViewAnimator()
        findViewById<ImageView>(R.id.minStarEndTop)!!.resetViewAnimator()
        findViewById<ImageView>(R.id.minStarEndBottom)!!.resetViewAnimator()
        findViewById<ImageView>(R.id.minStarStartBottom)!!.resetViewAnimator()

        findViewById<ImageView>(R.id.coinStarStartTop)!!.resetViewAnimator(false)
        findViewById<ImageView>(R.id.coinStarEndBottom)!!.resetViewAnimator(false)

        findViewById<ConstraintLayout>(R.id.titleLayout)!!.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(400).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                findViewById<ImageView>(R.id.coinsLogo)!!.animate().alpha(1.0f).setDuration(400).start()
                findViewById<TextView>(R.id.coinsView)!!.animate().alpha(1.0f).setDuration(400).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // If the dialog was dismissed before this fade ended, dismiss() has
                        // already run its cancels. An infinite animator created now would never be
                        // stopped, so the chain quits here.
                        if (!isShowing) return
                        // One pass is 0 to 360 degrees in 3200 ms, and the repeat count of -1
                        // makes it loop forever.
                        guangYunAnimator = ValueAnimator.ofFloat(0.0f, 360.0f)
                        guangYunAnimator!!.setDuration(3200).setInterpolator(interpolator)
                        guangYunAnimator!!.setRepeatCount(-1)
                        guangYunAnimator!!.addUpdateListener {
                            val value: Float = it.getAnimatedValue() as Float
                            findViewById<ImageView>(R.id.guangYun)!!.setRotation(value)
                        }
                        guangYunAnimator!!.start()
                        findViewById<ImageView>(R.id.guangYun)!!.animate().alpha(1.0f).setDuration(400).start()

                        // The stars turn twice as fast as the glow: a full turn every 1600 ms,
                        // with all eight set to the same angle on each frame.
                        starAnimator = ValueAnimator.ofFloat(0.0f, 360.0f)
                        starAnimator!!.setDuration(1600).setInterpolator(interpolator)
                        starAnimator!!.setRepeatCount(-1)
                        starAnimator!!.addUpdateListener {
                            val value: Float = it.getAnimatedValue() as Float
                            findViewById<ImageView>(R.id.bigStarStart)!!.setRotation(value)
                            findViewById<ImageView>(R.id.bigStarEnd)!!.setRotation(value)
                            findViewById<ImageView>(R.id.middleStarStart)!!.setRotation(value)
                            findViewById<ImageView>(R.id.middleStarEnd)!!.setRotation(value)
                            findViewById<ImageView>(R.id.minStarStartTop)!!.setRotation(value)
                            findViewById<ImageView>(R.id.minStarEndTop)!!.setRotation(value)
                            findViewById<ImageView>(R.id.minStarEndBottom)!!.setRotation(value)
                            findViewById<ImageView>(R.id.minStarStartBottom)!!.setRotation(value)
                        }
                        starAnimator!!.start()

                        findViewById<ImageView>(R.id.bigStarStart)!!.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(400).start()
                        findViewById<ImageView>(R.id.bigStarEnd)!!.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(400).start()
                        findViewById<ImageView>(R.id.middleStarStart)!!.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(400).start()
                        findViewById<ImageView>(R.id.middleStarEnd)!!.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(400).start()
                        findViewById<ImageView>(R.id.minStarStartTop)!!.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(400).start()
                        findViewById<ImageView>(R.id.minStarEndTop)!!.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(400).start()
                        findViewById<ImageView>(R.id.minStarEndBottom)!!.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(400).start()
                        findViewById<ImageView>(R.id.minStarStartBottom)!!.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(400).start()

                        // The button fade is posted with a 1 ms delay on titleLayout, so it starts
                        // in a later main-thread message instead of inside the current end
                        // callback.
                        findViewById<ConstraintLayout>(R.id.titleLayout)!!.postDelayed({
                            findViewById<TextView>(R.id.receiveButton)!!.animate().alpha(1.0f).setDuration(400).setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    // The same isShowing guard applies here, because the button
                                    // fade can end after the dialog has closed.
                                    if (!isShowing) return
                                    // The value runs 0 to 3 over 2400 ms, so each whole unit lasts
                                    // 800 ms.
                                    star2Animator = ValueAnimator.ofFloat(0.0f, 3.0f)
                                    star2Animator!!.setDuration(2400).setRepeatCount(-1)
                                    star2Animator!!.setInterpolator(interpolator)
                                    // The two coin stars twinkle in turn, then both rest for the last third of the cycle
                                    star2Animator!!.addUpdateListener {
                                        val value: Float = it.getAnimatedValue() as Float
                                        // Each star's alpha rises and falls as a triangle wave.
                                        // For example, value 0.25 gives the end star alpha 0.5,
                                        // value 0.5 gives it 1.0, and value 0.75 gives it 2 × 0.25
                                        // = 0.5 again.
                                        if (value <= 1.0f) {
                                            findViewById<ImageView>(R.id.coinStarStartTop)!!.alpha = 0.0f
                                            findViewById<ImageView>(R.id.coinStarEndBottom)!!.alpha = if (value <= 0.5f) (value * 2) else (2 * (1.0f - value))
                                        } else if (value <= 2.0f) {
                                            findViewById<ImageView>(R.id.coinStarEndBottom)!!.alpha = 0.0f
                                            // The same triangle is shifted by one unit: value 1.5
                                            // gives the start star alpha 1.0, and values 1.25 and
                                            // 1.75 both give 0.5.
                                            findViewById<ImageView>(R.id.coinStarStartTop)!!.alpha = if (value - 1.0f <= 0.5f) (value - 1.0f) * 2.0f else (1.0f - (value - 1.0f)) * 2.0f
                                        }else {
                                            findViewById<ImageView>(R.id.coinStarStartTop)!!.alpha = 0.0f
                                            findViewById<ImageView>(R.id.coinStarEndBottom)!!.alpha = 0.0f
                                        }
                                    }
                                    star2Animator!!.start()
                                }
                            }).start()
                        }, 1)
                    }
                }).start()
            }
        }).start()
    }

    /**
     * Cancelling any running property animation first stops a half-finished fade or scale from a
     * previous showing from overwriting the values set below.
     */
    private fun View.resetViewAnimator(resetScale: Boolean = true) {
        animate().cancel()
        if (resetScale) {
            scaleX = 0.0f
            scaleY = 0.0f
        }
        alpha = 0.0f
    }

    /**
     * The request is sent with this dialog passed to post. If the result code is anything other
     * than the two accepted codes, no toast appears and the dialog stays open, so the button can
     * be tapped again.
     */
    private fun receive() {
        post(this, "user/new-user-prize").start {
            if (it.requestErrorCode == ErrorCode.NO_ERROR || it.requestErrorCode == ErrorCode.CUSTOM_ERROR) {
                ToastUtils.showToast(R.string.receive_success)
                dismiss()
            }
        }
    }
}
