/*
 * Clips a view to a rounded rectangle with the radius passed to the constructor.
 */
package com.solrorel.vshow.modules.dynamic

import android.graphics.Outline
import android.graphics.Rect
import android.view.View
import android.view.ViewOutlineProvider

class TextureVideoViewOutlineProvider : ViewOutlineProvider {

    override fun getOutline(view: View?, outline: Outline?) {
        val rect = Rect()
        view!!.getGlobalVisibleRect(rect)
        // The size comes from the view's visible area. A 400-wide view with 100 pixels off-screen
        // gets an outline 300 wide.
        val selfRect = Rect(0, 0, rect.right - rect.left - 0, rect.bottom - rect.top - 0)
        outline!!.setRoundRect(selfRect, mRadius)
    }

    private var mRadius = 0f

    constructor(radius: Float) {
        mRadius = radius
    }
}
