/*
 * Clips what the ImageView would normally draw to a circle, or to a rectangle with four separate
 * corner radii, inside the padding. Each frame the inherited drawing goes into an offscreen bitmap
 * the size of the view. The shape path is then drawn into a saved layer, and the bitmap is drawn
 * over it with SRC_IN so only pixels inside the path survive. setupPath rebuilds the path whenever
 * size, padding, the circle flag or the radii change, and the square option forces equal measured
 * sides.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.solrorel.vshow.R
import kotlin.math.min

class RoundImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    private val path: Path = Path()
    private lateinit var bitmap: Bitmap
    private lateinit var bitmapCanvas: Canvas
    private val paint: Paint
    /**
     * SRC_IN keeps the bitmap's colours only where the path was drawn, so the paint's own colour
     * never shows; it only marks coverage.
     */
    private val xfermode: PorterDuffXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    private val layerRect = RectF()
    private var circle = false
    private var square = false
    /**
     * Radii in pixels, ordered top-left, top-right, bottom-right, bottom-left as setCornerRadius
     * assigns them.
     */
    private val cornerRadius = arrayOf(0, 0, 0, 0)

    init {
        paint = Paint().apply {
            isAntiAlias = true
            color = 0xFFFF0000.toInt()
        }

        if (attrs != null) {
            // Styleable indices of R.styleable.RoundImageView
            val t = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView)
            circle = t.getBoolean(4, false)
            square = t.getBoolean(5, false)
            if (!circle) {
                // When circle is set the radii are not read at all; otherwise the value at index 3
                // is the fallback for every corner that has no value of its own.
                val borderRadius =
                    t.getDimensionPixelSize(3, 0)
                cornerRadius[0] =
                    t.getDimensionPixelSize(6, borderRadius)
                cornerRadius[1] =
                    t.getDimensionPixelSize(7, borderRadius)
                cornerRadius[2] = t.getDimensionPixelSize(
                    1,
                    borderRadius
                )
                cornerRadius[3] = t.getDimensionPixelSize(
                    0,
                    borderRadius
                )
            }
            t.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (square) {
            var w = measuredWidth
            var h = measuredHeight
            // Each side is capped at the max size when one is set, then the larger side is used
            // for both; e.g. 200x120 measures as 200x200.
            if (!(maxWidth > 0 && w < maxWidth)) {
                w = maxWidth
            }
            if (!(maxHeight > 0 && h < maxHeight)) {
                h = maxHeight
            }
            if (w > h) {
                setMeasuredDimension(w, w)
            } else {
                setMeasuredDimension(h, h)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The offscreen bitmap and canvas exist only after the first positive size, which is why
        // onDraw returns early until then.
        if (oldw != w || oldh != h) {
            if (w > 0 && h > 0) {
                layerRect.set(0f, 0f, w.toFloat(), h.toFloat())
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                bitmapCanvas = Canvas(bitmap)
                setupPath()
            }
        }
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        // Padding moves the content area, so the shape is rebuilt to follow it.
        setupPath()
    }

    override fun onDraw(canvas: Canvas) {
        if (!::bitmap.isInitialized) return
        // Cleared each frame, otherwise the previous frame's pixels would remain wherever the new
        // content is transparent.
        bitmap.eraseColor(Color.TRANSPARENT)
        super.onDraw(bitmapCanvas)
        // The path must be drawn without the mode so it lays down the mask that the bitmap is then
        // combined with.
        paint.xfermode = null
        canvas.saveLayer(layerRect, paint, Canvas.ALL_SAVE_FLAG)
        canvas.drawPath(path, paint)
        paint.xfermode = xfermode
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        canvas.restore()
    }

    fun setCircle(circle: Boolean) {
        this.circle = circle
        setupPath()
    }

    fun isCircle(): Boolean {
        return circle
    }

    fun setCornerRadius(cornerRadiusPx: Int) {
        setCornerRadius(
            cornerRadiusPx,
            cornerRadiusPx,
            cornerRadiusPx,
            cornerRadiusPx
        )
    }

    fun setCornerRadius(
        topLeftCornerRadiusPx: Int,
        topRightCornerRadiusPx: Int,
        bottomRightCornerRadiusPx: Int,
        bottomLeftCornerRadiusPx: Int
    ) {
        cornerRadius[0] = topLeftCornerRadiusPx
        cornerRadius[1] = topRightCornerRadiusPx
        cornerRadius[2] = bottomRightCornerRadiusPx
        cornerRadius[3] = bottomLeftCornerRadiusPx
        setupPath()
    }

    private fun setupPath() {
        path.reset()
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom

        if (circle) {
            path.addCircle(
                w / 2.0f + paddingLeft,
                h / 2.0f + paddingTop,
                min(w, h) / 2.0f,
                Path.Direction.CW
            )
        } else {
            val l = paddingLeft.toFloat()
            val t = paddingTop.toFloat()
            val r = width - paddingRight.toFloat()
            val b = height - paddingBottom.toFloat()
            // Each radius is clamped to half the smaller content side (integer division); e.g. a
            // 100x60 content area with radius 40 uses 30.
            val cornerRadiusMax = min(w, h) / 2
            val topLeftCornerRadius =
                if (cornerRadius[0] < cornerRadiusMax) {
                    cornerRadius[0]
                } else {
                    cornerRadiusMax
                }.toFloat()
            path.moveTo(l, t + topLeftCornerRadius)
            // Each corner is a quadratic curve whose control point is the corner itself, tracing
            // the outline clockwise from the left edge.
            path.quadTo(l, t, topLeftCornerRadius + l, t)
            val topRightCornerRadius =
                if (cornerRadius[1] < cornerRadiusMax) {
                    cornerRadius[1]
                } else {
                    cornerRadiusMax
                }.toFloat()
            path.lineTo(r - topRightCornerRadius, t)
            path.quadTo(r, t, r, topRightCornerRadius + t)
            val bottomRightCornerRadius =
                if (cornerRadius[2] < cornerRadiusMax) {
                    cornerRadius[2]
                } else {
                    cornerRadiusMax
                }.toFloat()
            path.lineTo(r, b - bottomRightCornerRadius)
            path.quadTo(r, b, r - bottomRightCornerRadius, b)
            val bottomLeftCornerRadius =
                if (cornerRadius[3] < cornerRadiusMax) {
                    cornerRadius[3]
                } else {
                    cornerRadiusMax
                }.toFloat()
            path.lineTo(l + bottomLeftCornerRadius, b)
            path.quadTo(l, b, l, b - bottomLeftCornerRadius)
        }
        path.close()
        invalidate()
    }
}
