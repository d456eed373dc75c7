/*
 * Shows a whole-second countdown as a number inside a ring whose bright arc shrinks from a full
 * circle to nothing. startCountDown runs two clocks side by side. A Timer task posts each tick to
 * the UI thread, where it decrements the count and reports it to the update listener. A
 * ValueAnimator running from 360 to 0 supplies the arc sweep, and its updates trigger the redraws.
 * stopCountDown cancels both, and it runs before each new start and on detach.
 */
package com.solrorel.vshow.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ScreenUtil
import java.util.Timer
import java.util.TimerTask

class RingCountDownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var timer: Timer? = null
    private val paint = Paint()
    private var countDownTextDrawY = 0f
    private var countDownTextDrawX = 0f
    private var onUpdateListener: ((Int) -> Unit) = {}
    private var countDownSeconds: Int = 0
    private val drawOval = RectF()
    private var animator: ValueAnimator? = null

    init {
        with(paint) {
            isAntiAlias = true
            color = 0xFFDEDEDE.toInt()
            textAlign = Paint.Align.CENTER
            typeface = FontsUtil.centuryGothicBold
            isFakeBoldText = true
            textSize = ScreenUtil.dp2px(28).toFloat()
            strokeWidth = ScreenUtil.dp2px(4).toFloat()
        }

        val dp = ScreenUtil.dp2px(56)
        minimumWidth = dp
        minimumHeight = dp
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val fontMetrics = paint.fontMetrics
        // Baseline that centres the font's top-to-bottom box vertically; e.g. h=100, top=-30,
        // bottom=8 gives 50+19-8=61.
        countDownTextDrawY =
            h.toFloat() / 2 + (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom
        countDownTextDrawX = w.toFloat() / 2

        val halfStroke = paint.strokeWidth / 2
        // Inset by half the stroke width so the ring's stroke is not clipped at the view edges.
        drawOval.set(halfStroke, halfStroke, w - halfStroke, h - halfStroke)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        with(paint) {
            style = Paint.Style.FILL
            // One paint is shared by the text and both arcs, so alpha and style are reset before
            // each drawing step.
            alpha = 255
        }
        canvas.drawText(countDownSeconds.toString(), countDownTextDrawX, countDownTextDrawY, paint)

        with(paint) {
            style = Paint.Style.STROKE
            alpha = 0x66
        }
        canvas.drawArc(drawOval, 270f, 360f, false, paint)

        with(paint) {
            alpha = 255
        }

        // Sweep falls linearly from 360 to 0 degrees over the countdown; with no animator yet the
        // arc is empty.
        val progress = (animator?.animatedValue as? Float) ?: 0f
        canvas.drawArc(drawOval, 270f, progress, false, paint)
    }

    fun startCountDown(seconds: Int) {
        stopCountDown()

        this.countDownSeconds = seconds
        timer = Timer(true).apply {
            schedule(object : TimerTask() {
                override fun run() {
                    post {
                        // With seconds=3 the listener sees 3 at once, then 2, 1 and 0 at
                        // one-second ticks; the fourth tick stops the timer and animator.
                        if (countDownSeconds - 1 < 0) {
                            stopCountDown()
                        } else {
                            countDownSeconds--
                            onUpdateListener.invoke(countDownSeconds)
                        }
                    }
                }
            }, 1000, 1000)
        }

        onUpdateListener.invoke(countDownSeconds)

        animator = ValueAnimator.ofFloat(360f, 0f).apply {
            duration = seconds * 1000L
            interpolator = LinearInterpolator()
            addUpdateListener {
                invalidate()
            }
            start()
        }
    }

    fun stopCountDown() {
        timer?.cancel()
        animator?.cancel()
    }

    override fun onDetachedFromWindow() {
        stopCountDown()
        super.onDetachedFromWindow()
    }

    fun setOnUpdateListener(listener: ((Int) -> Unit)) {
        this.onUpdateListener = listener
    }

    fun getProgress() = countDownSeconds
}
