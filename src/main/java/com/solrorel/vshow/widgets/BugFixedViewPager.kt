/*
 * ViewPager that can be switched to ignore all touch input, either from a boolean styleable
 * attribute at inflation or later through disableScroll. While touches are allowed, it passes them
 * to ViewPager but logs and swallows any IllegalArgumentException, treating that event as
 * unhandled.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import com.solrorel.vshow.R
import com.solrorel.vshow.util.Log

class BugFixedViewPager : ViewPager {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // 读取配置
        attrs?.let {
            // Reads index 0 of the BugFixedViewPager styleable, defaulting to false when it is
            // absent. The array is recycled right after.
            val array = context.obtainStyledAttributes(it, R.styleable.BugFixedViewPager)
            disableScroll(array.getBoolean(0, false))
            array.recycle()
        }
    }

    /**
     * Its initializer runs before the secondary constructor body, so a value read from attrs is
     * not reset to false.
     */
    private var disableScroll = false


    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (!disableScroll) {
            try {
                super.onInterceptTouchEvent(ev)
            } catch (e: IllegalArgumentException) {
                Log.printStackTrace(e)
                false
            }
        } else {
            // Returning false here never intercepts, so touches pass to children and no page drag
            // starts.
            false
        }

    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (!disableScroll) {
            try {
                super.onTouchEvent(ev)
            } catch (e: IllegalArgumentException) {
                Log.printStackTrace(e)
                false
            }
        } else {
            false
        }
    }

    fun disableScroll(disable: Boolean) {
        disableScroll = disable
    }



}
