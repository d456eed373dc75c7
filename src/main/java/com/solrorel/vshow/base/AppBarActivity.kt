/*
 * Wraps every subclass layout in a shared app bar with a title and a back button. onCreate
 * installs the bar layout through the superclass, and the overridden setContentView family then
 * routes all later content into the bar's contentLayout frame, stretched to MATCH_PARENT. Titles
 * set through setTitle appear in the bar, and setExtraButtonLayout places one custom view at its
 * end.
 */
package com.solrorel.vshow.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil

abstract class AppBarActivity : RootActivity() {
    private val onClickListener = View.OnClickListener {
        when (it.id) {
            R.id.backButton -> onBackPressed()
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must call the superclass: this class's own override looks up contentLayout, which exists
        // only after this layout is set.
        super.setContentView(R.layout.activity_app_bar)
        this.initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The press effect added in initView is removed from the back button here.
        PressEffectUtil.removePressEffect(findViewById<ImageView>(R.id.backButton))
    }

    override fun setContentView(layoutResID: Int) {
        // Inflated without a parent, so the root's XML layout params are dropped; addContentView
        // gives it MATCH_PARENT instead.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null, false))
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        // The given params are ignored.
        setContentView(view)
    }

    override fun setContentView(view: View?) {
        findViewById<FrameLayout>(R.id.contentLayout).removeAllViews()
        addContentView(view, null)
    }

    /**
     * Appends without clearing, unlike setContentView; a null view is ignored.
     */
    override fun addContentView(view: View?, params: ViewGroup.LayoutParams?) {
        if (view != null) {
            findViewById<FrameLayout>(R.id.contentLayout)
                    .addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }

    override fun setTitle(title: CharSequence) {
        super.setTitle(title)
        // Updates both the window title and the app bar text.
        findViewById<TextView>(R.id.activityTitle).text = title
    }

    override fun setTitle(titleId: Int) = setTitle(getString(titleId))

    fun setExtraButtonLayout(view: View) {
        // Replaces any earlier extra view; the constraints pin the new one to the end and centre
        // it vertically.
        findViewById<ConstraintLayout>(R.id.extraButtonLayout).removeAllViews()
        findViewById<ConstraintLayout>(R.id.extraButtonLayout).addView(view, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        })
    }

    /**
     * Moves the title down by ScreenUtil.statusBarHeight and makes the back button call
     * onBackPressed.
     */
    private fun initView() {
        (findViewById<TextView>(R.id.activityTitle).layoutParams as ConstraintLayout.LayoutParams).topMargin =
                ScreenUtil.statusBarHeight
        findViewById<ImageView>(R.id.backButton).setOnClickListener(onClickListener)
        PressEffectUtil.addPressEffect(findViewById<ImageView>(R.id.backButton))
    }
}
