/*
 * setColors, setFading and size changes feed updateShaders, which builds a horizontal colour
 * shader spanning the view's width and an optional alpha mask shader. While the view is attached,
 * a repeating linear animator moves offset from 0 to 1. Each frame, onDraw translates the colour
 * shader by that fraction of two widths. When a mask is present, it is applied with DST_IN inside
 * an offscreen layer. Shaders need a size, so values set before layout wait in the fields until
 * onSizeChanged builds them.
 */
package com.solrorel.vshow.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

/**
 * Container whose background is a horizontal colour gradient sliding sideways without end, one
 * round every duration ms. The gradient can fade out along an orientation and have round corners.
 */
class GradientTranslateAnimationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class Orientation {
        VERTICAL, HORIZONTAL
    }

    private var colors = intArrayOf()
    private var fadingOrientation: Orientation? = null
    private var fadingPositions = floatArrayOf()
    private var fadingAlphas = floatArrayOf()
    private var duration = 3000L
    private var radius = 0f
    /**
     * Progress of the current round, 0 to 1, written by the animator.
     */
    private var offset = 0f
    private val rect = RectF()
    private val shaderMatrix = Matrix()
    private val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fadingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // DST_IN keeps what is already drawn, scaled by the mask's alpha, so the mask fades the
        // gradient without adding colour.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    private var animator: ValueAnimator? = null

    init {
        // FrameLayout skips onDraw unless this is cleared.
        setWillNotDraw(false)
    }

    fun setColors(colors: IntArray) {
        this.colors = colors
        updateShaders()
    }

    fun setColors(first: Int, vararg others: Int) {
        setColors(intArrayOf(first, *others))
    }

    /**
     * Fades the gradient along [orientation]: alphas (0 to 1) at the given positions (0 to 1).
     */
    fun setFading(orientation: Orientation, positions: FloatArray, alphas: FloatArray) {
        fadingOrientation = orientation
        fadingPositions = positions
        fadingAlphas = alphas
        updateShaders()
    }

    fun setDuration(duration: Long) {
        this.duration = duration
        // While the view is detached, the new duration is picked up by onAttachedToWindow.
        if (isAttachedToWindow) {
            startAnimation()
        }
    }

    fun setRadius(radius: Float) {
        this.radius = radius
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShaders()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        // The infinite animator stops with the view; reattaching starts a new one.
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    private fun startAnimation() {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = this@GradientTranslateAnimationView.duration
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                offset = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun updateShaders() {
        val w = width.toFloat()
        val h = height.toFloat()
        // Nothing is built until there is a size, and the earlier shaders stay.
        if (w <= 0 || h <= 0) return
        gradientPaint.shader = when (colors.size) {
            // No colours means no shader, and onDraw then draws no background.
            0 -> null
            // One colour gives a flat fill, because both ends of the gradient are the same colour.
            1 -> LinearGradient(0f, 0f, w, 0f, colors[0], colors[0], Shader.TileMode.CLAMP)
            // Mirrored, so the sliding gradient repeats without a seam.
            else -> LinearGradient(0f, 0f, w, 0f, colors, null, Shader.TileMode.MIRROR)
        }
        val orientation = fadingOrientation
        // The fade needs an orientation and at least two alphas, matched one to one with the
        // positions; otherwise no mask is used.
        fadingPaint.shader = if (orientation != null && fadingAlphas.size >= 2 && fadingAlphas.size == fadingPositions.size) {
            // Only alpha matters to DST_IN, so each colour is black with the alpha in the top
            // byte; 0.5 gives 127, that is 0x7F000000.
            val alphaColors = IntArray(fadingAlphas.size) { ((fadingAlphas[it].coerceIn(0f, 1f) * 255).toInt() shl 24) }
            if (orientation == Orientation.VERTICAL) {
                LinearGradient(0f, 0f, 0f, h, alphaColors, fadingPositions, Shader.TileMode.CLAMP)
            } else {
                LinearGradient(0f, 0f, w, 0f, alphaColors, fadingPositions, Shader.TileMode.CLAMP)
            }
        } else {
            null
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val shader = gradientPaint.shader
        if (shader != null) {
            rect.set(0f, 0f, width.toFloat(), height.toFloat())
            // One mirrored period is two widths.
            shaderMatrix.setTranslate(offset * 2 * width, 0f)
            // Example: width 300 and offset 0.25 shift the shader by 150 px.
            shader.setLocalMatrix(shaderMatrix)
            if (fadingPaint.shader != null) {
                // The layer keeps DST_IN from erasing what lies under the view; only the gradient
                // drawn into the layer is masked.
                val count = canvas.saveLayer(rect, null)
                canvas.drawRoundRect(rect, radius, radius, gradientPaint)
                // A plain rectangle is enough, because DST_IN cannot add pixels outside the
                // rounded shape already drawn.
                canvas.drawRect(rect, fadingPaint)
                canvas.restoreToCount(count)
            } else {
                canvas.drawRoundRect(rect, radius, radius, gradientPaint)
            }
        }
        // The background is drawn before anything the superclass draws.
        super.onDraw(canvas)
    }
}
