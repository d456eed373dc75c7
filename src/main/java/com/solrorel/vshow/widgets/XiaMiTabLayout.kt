package com.solrorel.vshow.widgets

import android.animation.ArgbEvaluator
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

/**
 * TabLayout whose tab texts grow from the normal size and colour to the selected size and colour
 * as the pager scrolls onto their page. Call [notifyDataSetChanged] after the tabs are set up.
 */
class XiaMiTabLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = com.google.android.material.R.attr.tabStyle
) : TabLayout(context, attrs, defStyleAttr) {
    private var normalTextColor = 0xFF999999.toInt()
    private var selectTextColor = 0xFFFFFFFF.toInt()
    private var normalTextSize = 14 * resources.displayMetrics.scaledDensity
    private var selectTextSize = 16 * resources.displayMetrics.scaledDensity
    private val argbEvaluator = ArgbEvaluator()
    private var viewPager: ViewPager? = null

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            for (i in 0 until tabCount) {
                val fraction = when (i) {
                    position -> 1 - positionOffset
                    position + 1 -> positionOffset
                    else -> 0f
                }
                styleTab(i, fraction)
            }
        }
    }

    init {
        addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(tab: Tab) {
                updateTabStyles()
            }

            override fun onTabUnselected(tab: Tab) {
            }

            override fun onTabReselected(tab: Tab) {
            }
        })
    }

    fun setNormalTextColor(color: Int) {
        normalTextColor = color
        updateTabStyles()
    }

    fun setSelectTextColor(color: Int) {
        selectTextColor = color
        updateTabStyles()
    }

    /** Text size in pixels of the tabs not selected. */
    fun setNormalTextSize(size: Int) {
        normalTextSize = size.toFloat()
        updateTabStyles()
    }

    /** Text size in pixels of the selected tab. */
    fun setSelectTextSize(size: Int) {
        selectTextSize = size.toFloat()
        updateTabStyles()
    }

    override fun setupWithViewPager(viewPager: ViewPager?) {
        super.setupWithViewPager(viewPager)
        this.viewPager?.removeOnPageChangeListener(pageChangeListener)
        this.viewPager = viewPager
        viewPager?.addOnPageChangeListener(pageChangeListener)
    }

    /**
     * Gives every tab the text view this layout styles; call again after the tabs are recreated.
     */
    fun notifyDataSetChanged() {
        for (i in 0 until tabCount) {
            val tab = getTabAt(i) ?: continue
            val textView = tab.customView as? TextView ?: TextView(context).also {
                it.gravity = Gravity.CENTER
                it.setSingleLine()
                tab.customView = it
            }
            textView.text = tab.text
        }
        updateTabStyles()
    }

    private fun updateTabStyles() {
        for (i in 0 until tabCount) {
            styleTab(i, if (i == selectedTabPosition) 1f else 0f)
        }
    }

    /**
     * [fraction] 0 is the normal style, 1 the selected one. The text is laid out at the selected
     * size and scaled down, so tabs keep their width while the pager scrolls.
     */
    private fun styleTab(index: Int, fraction: Float) {
        val textView = getTabAt(index)?.customView as? TextView ?: return
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectTextSize)
        val size = normalTextSize + (selectTextSize - normalTextSize) * fraction
        val scale = if (selectTextSize > 0) size / selectTextSize else 1f
        textView.scaleX = scale
        textView.scaleY = scale
        textView.setTextColor(argbEvaluator.evaluate(fraction, normalTextColor, selectTextColor) as Int)
    }
}
