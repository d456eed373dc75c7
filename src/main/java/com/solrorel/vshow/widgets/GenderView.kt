/*
 * Renders a small pill badge: a male or female icon on a tinted, rounded background, optionally
 * followed by an age number. The init block fixes sizes from screen density, builds both
 * backgrounds and both icons, and sets the text styling. setGenderAngAge picks the background,
 * icon, text and padding. The private onSizeChanged(h) computes the vertical text shift that
 * onDraw uses and places both icons to match; the override reruns it whenever the height reaches
 * minHeight.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.solrorel.vshow.R
import com.solrorel.vshow.util.FontsUtil

class GenderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Backgrounds and icons are built once and reused on every gender change.
     */
    private val maleBg: GradientDrawable
    private val femaleBg: GradientDrawable
    private val maleIcon: Drawable
    private val femaleIcon: Drawable

    private val drawablePadding: Int
    private val padding: Int
    private val drawableOffset: Int

    private var translateY = 0.0f

    init {
        // ARGB constants with partial alpha; both gradient stops are equal, which gives a solid
        // fill.
        val maleColor = 0x996FA3FF.toInt()
        maleBg = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(maleColor, maleColor))
        val femaleColor = 0x99FF71BD.toInt()
        femaleBg = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(femaleColor, femaleColor))
        maleIcon = ContextCompat.getDrawable(context, R.drawable.icon_male)!!
        femaleIcon = ContextCompat.getDrawable(context, R.drawable.icon_female)!!

        val density = resources.displayMetrics.density
        // Converts dp to pixels with rounding: at density 2, drawablePadding is 4, padding 12,
        // drawableOffset 1 and width 28.
        drawablePadding = (density * 2 + 0.5f).toInt()
        padding = (density * 6 + 0.5f).toInt()
        drawableOffset = (density * 0.5f + 0.5f).toInt()

        val width = (density * 14 + 0.5f).toInt()
        minimumWidth = width
        minimumHeight = width
        // Minimum and maximum height are equal, which fixes the badge at 14 dp tall.
        maxHeight = width

        gravity = Gravity.CENTER
        setTextColor(-0x1)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f)
        typeface = FontsUtil.centuryGothicBold
        paint.isFakeBoldText = true

        maleBg.shape = GradientDrawable.RECTANGLE
        // A radius of half the height gives fully rounded ends.
        maleBg.cornerRadius = width / 2.0f
        femaleBg.shape = GradientDrawable.RECTANGLE
        femaleBg.cornerRadius = width / 2.0f

        // Called once with the target height, so the offsets exist before the first real layout.
        onSizeChanged(width)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Heights below minHeight keep the last offsets.
        if (h >= minHeight)
            onSizeChanged(h)

        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        // Shifts the text and the compound drawable together; the icon bounds from
        // onSizeChanged(h) are offset the other way.
        canvas.translate(0.0f, translateY)
        super.onDraw(canvas)
        canvas.restore()
    }

    fun setGender(gender: Int) {
        setGenderAngAge(gender, -1)
    }

    fun setGenderAngAge(gender: Int, age: Int) {
        // Only 2 selects female; every other value shows male.
        if (gender == 2) {
            background = femaleBg
            // Relies on the bounds set in onSizeChanged(h), since setCompoundDrawables does not
            // apply intrinsic bounds.
            setCompoundDrawables(femaleIcon, null, null, null)
        } else {
            background = maleBg
            setCompoundDrawables(maleIcon, null, null, null)
        }
        // A negative age, as passed by setGender, shows the icon alone with a small left inset.
        if (age < 0) {
            text = ""
            compoundDrawablePadding = 0
            setPadding((drawableOffset * 1.5f).toInt(), 0, 0, 0)
        } else {
            text = age.toString()
            compoundDrawablePadding = drawablePadding
            // Left padding shrinks by twice drawableOffset; at density 2 that gives 12 - 2 = 10 px
            // on the left against 12 on the right.
            setPadding(padding - (2 * drawableOffset), 0, padding, 0)
        }
    }

    // Centers the text vertically and shifts the icons to match
    private fun onSizeChanged(h: Int) {
        // Example: h 28 and a font-metrics height of 20 give translateY 3, so the offset is
        // -(2.5).toInt() = -2, which lifts the female icon by 2 and the male icon by 1.
        translateY = (h - (paint.fontMetrics.bottom - paint.fontMetrics.top)) / 2.0f - 1.0f
        val offset = -(translateY - 0.5f).toInt()
        maleIcon.setBounds(0, offset + 1, maleIcon.minimumWidth, maleIcon.minimumHeight + offset + 1)
        femaleIcon.setBounds(0, offset, femaleIcon.minimumWidth, femaleIcon.minimumHeight + offset)
    }
}
