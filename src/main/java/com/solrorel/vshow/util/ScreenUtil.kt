/*
 * Reads the status bar and navigation bar heights from platform dimension resources, and the
 * display size and density, once when the object is first touched. It then converts between dp and
 * pixels with them. dp2pxByScale also scales by the screen width relative to a 360 dp reference
 * width.
 */
package com.solrorel.vshow.util

import com.solrorel.vshow.VShowApplication

object ScreenUtil {

    val statusBarHeight: Int
    val navigationBarHeight: Int
    val screenWidth: Int
    val screenHeight: Int
    /**
     * Ratio of actual width to 360 dp in pixels: 1440 px at density 3 gives 1440 / 1080 ≈ 1.33. It
     * is recomputed on each read.
     */
    val scale360: Float
        get() = screenWidth / dp2px(360).toFloat()

    private val density: Float

    /**
     * Empty; calling it only triggers the init block so the values load early.
     */
    fun init() {}

    init {
        val resources = VShowApplication.getInstance().resources
        // getIdentifier returns 0 when the platform lacks the dimen, and the height then stays 0.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        statusBarHeight = if (id > 0) {
            resources.getDimensionPixelSize(id)
        } else {
            0
        }
        val navigationBarId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        navigationBarHeight = if (navigationBarId > 0) {
            resources.getDimensionPixelSize(navigationBarId)
        } else {
            0
        }
        val metrics = resources.displayMetrics
        density = metrics.density
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
    }

    fun dp2px(dp: Float): Int {
        // Adding 0.5 before truncation rounds positive values to nearest: 10 dp at density 2.75 is
        // 27.5 + 0.5, truncated to 28 px.
        return (dp * density + 0.5f).toInt()
    }

    fun dp2px(dp: Int): Int {
        return dp2px(dp.toFloat())
    }

    fun px2dp(px: Int): Float {
        return px / density
    }

    /**
     * Example with scale 1.33 and density 3: 10 dp becomes 13.3 dp, then 40 px.
     */
    fun dp2pxByScale(dp: Float): Int {
        return dp2px(dp * scale360)
    }
}
