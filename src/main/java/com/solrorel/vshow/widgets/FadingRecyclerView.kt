/*
 * Fades the start and end edges of the list's content to transparent, and drops each fade once the
 * list can scroll no further in that direction. resetPaint builds two gradient masks and their
 * half-view rectangles from the current size, orientation and factor. draw renders the children
 * into an off-screen layer and applies the masks to it. onScrolled updates the two flags that
 * decide which masks are drawn.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R

class FadingRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    companion object {
        const val VERTICAL_FADING = 0
        const val HORIZONTAL_FADING = 1
        /**
         * Gradient stops go from transparent at the edge to opaque black; only the alpha matters
         * under DST_IN.
         */
        private val colors = intArrayOf(0, 0xff000000.toInt(), 0xff000000.toInt())
    }

    /**
     * 0 (VERTICAL_FADING) fades along the height; any other value fades along the width.
     */
    private var fadingOrientation = 0
    /**
     * Set by onScrolled when the list rests at that end; it stops draw from applying that edge's
     * fade.
     */
    private var scrolledToStart = false
    private var scrolledToEnd = false

    private val paintStart = Paint()
    private val paintEnd = Paint()
    private val layerRect = RectF()
    private val startRect = RectF()
    private val endRect = RectF()

    /**
     * Fraction of each half-view over which alpha climbs from 0 to full; the rest of that half
     * stays opaque.
     */
    private var fadingFactor = 0.6f

    init {
        // Without this, a ViewGroup may be drawn through dispatchDraw alone, which skips the
        // overridden draw and its masks.
        setWillNotDraw(false)
        paintStart.isAntiAlias = true
        // DST_IN multiplies the pixels already drawn by the paint's alpha, so the gradient erases
        // content instead of painting over it.
        paintStart.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        paintEnd.isAntiAlias = true
        paintEnd.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.FadingRecyclerView)
            // Styled attributes are read by raw index, 1 for orientation and 0 for factor; each
            // setter rebuilds the gradients.
            setFadingOrientation(ta.getInt(1, fadingOrientation))
            setFadingFactor(ta.getFloat(0, fadingFactor))
            ta.recycle()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Gradients and rectangles are in pixels, so they must be rebuilt for every new size.
        resetPaint()
    }

    override fun draw(c: Canvas) {
        // The off-screen layer keeps DST_IN to this view's own pixels, so the fade reveals
        // whatever is behind the list; restore composites the layer back.
        c.saveLayer(layerRect, null, Canvas.ALL_SAVE_FLAG)
        super.draw(c)
        if (!scrolledToStart) {
            c.drawRect(startRect, paintStart)
        }
        if (!scrolledToEnd) {
            c.drawRect(endRect, paintEnd)
        }
        c.restore()

    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        // Both flags are cleared first, and the end check runs before the start check, so at most
        // one flag is set after any scroll.
        scrolledToStart = false
        scrolledToEnd = false
        if (fadingOrientation == VERTICAL_FADING) {
            // canScrollVertically(1) is false at the bottom; -1 tests the top.
            if (!canScrollVertically(1)) {
                onScrolledToEnd()
            } else if (!canScrollVertically(-1)) {
                onScrolledToStart()
            }
        } else {
            if (!canScrollHorizontally(1)) {
                onScrolledToEnd()
            } else if (!canScrollHorizontally(-1)) {
                onScrolledToStart()
            }
        }
    }

    fun setFadingOrientation(orientation: Int) {
        this.fadingOrientation = orientation
        resetPaint()
    }

    fun setFadingFactor(factor: Float) {
        this.fadingFactor = factor
        resetPaint()
    }

    private fun onScrolledToStart() {
        scrolledToStart = true
        invalidate()
    }

    private fun onScrolledToEnd() {
        scrolledToEnd = true
        invalidate()
    }

    private fun resetPaint() {
        layerRect.set(
            0f, 0f, width.toFloat(),
            height.toFloat()
        )
        // Example: with height 1000 and factor 0.6, the top gradient spans y 0 to 500 and is fully
        // opaque from y 300, so only the top 300 px fade.
        val positions = floatArrayOf(0f, fadingFactor, 1f)
        if (fadingOrientation == VERTICAL_FADING) {
            paintStart.shader = LinearGradient(
                0f, 0f, 0f, height / 2f, colors,
                positions, Shader.TileMode.CLAMP
            )
            // Runs from the bottom edge up to the middle, mirroring the start gradient.
            paintEnd.shader = LinearGradient(
                0f,
                height.toFloat(),
                0f,
                height / 2f,
                colors,
                positions,
                Shader.TileMode.CLAMP
            )
            startRect.set(0f, 0f, width.toFloat(), height / 2f)
            endRect.set(
                0f, height / 2f, width.toFloat(),
                height.toFloat()
            )
        } else {
            paintStart.shader = LinearGradient(
                0f, 0f, width / 2f, 0f, colors, positions,
                Shader.TileMode.CLAMP
            )
            paintEnd.shader = LinearGradient(
                width.toFloat(),
                0f,
                width / 2f,
                0f,
                colors,
                positions,
                Shader.TileMode.CLAMP
            )
            startRect.set(0f, 0f, width / 2f, height.toFloat())
            endRect.set(
                width / 2f, 0f, width.toFloat(),
                height.toFloat()
            )
        }
        // postInvalidate can be called from any thread, including during construction.
        postInvalidate()
    }

}
