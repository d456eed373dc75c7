/*
 * Sizes a hint overlay from the screen dimensions when the view is built, then shows or hides it
 * as speed dating starts and stops. initView must run first, because the alwaysGone flag it may
 * set stops onStartSpeedDating from ever showing the overlay, while onStopSpeedDating hides it
 * regardless.
 */
package com.solrorel.vshow.modules.avchat

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.util.ScreenUtil

class BestAreaHintFragment : BaseFragment() {

    override val layoutId: Int
        get() = R.layout.fragment_best_area_hint

    private var alwaysGone = false

    override fun initView() {
        val screenWidth = ScreenUtil.screenWidth
        val screenHeight = ScreenUtil.screenHeight
        // Takes 0.75 of the height left below a full-width 3:4 area, and the +0.5 rounds on
        // truncation. On a 1080x2340 screen, 2340-1440=900 gives 675, so the layout becomes 1665
        // px tall and hintHeight is 337.
        val previewHeight = 0.75f * (screenHeight - screenWidth / 3f * 4f) + 0.5f
        val cameraPreviewLayout = requireView().findViewById<ConstraintLayout>(R.id.bestAreaHintLayout)
        val originalParams = cameraPreviewLayout.layoutParams
        originalParams.height = screenHeight - previewHeight.toInt()
        val hintLayout = requireView().findViewById<ConstraintLayout>(R.id.bestAreaHintLayout)
        hintLayout.layoutParams = originalParams
        val hintHeight = (previewHeight.toInt() / 2)
        // If half that height is under 64 dp, the hint is never shown. Under 80 dp, its bottom
        // margin is derived from previewHeight; otherwise the margin is a fixed 10 dp.
        if (hintHeight < ScreenUtil.dp2px(64)) {
            alwaysGone = true
        } else if (hintHeight < ScreenUtil.dp2px(80)) {
            val hint = requireView().findViewById<TextView>(R.id.bestAreaHint)
            (hint.layoutParams as ConstraintLayout.LayoutParams).bottomMargin =
                previewHeight.toInt() - ScreenUtil.dp2px(128) / 2 + ScreenUtil.dp2px(10)
        } else {
            val hint = requireView().findViewById<TextView>(R.id.bestAreaHint)
            (hint.layoutParams as ConstraintLayout.LayoutParams).bottomMargin = ScreenUtil.dp2px(10)
        }
    }

    fun onStartSpeedDating() {
        if (!alwaysGone) {
            // runCatching swallows the IllegalStateException that requireView throws when the
            // fragment has no view.
            runCatching {
                requireView().findViewById<ConstraintLayout>(R.id.bestAreaHintLayout).visibility = View.VISIBLE
            }
        }
    }

    fun onStopSpeedDating() {
        runCatching {
            requireView().findViewById<ConstraintLayout>(R.id.bestAreaHintLayout).visibility = View.GONE
        }
    }
}
