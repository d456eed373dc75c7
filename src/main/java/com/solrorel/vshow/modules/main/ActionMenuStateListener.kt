/*
 * Animates the float menu's main button and its backdrops as the menu opens and closes. Opening
 * rotates actionButton from 0 to -45 degrees, shows and fades in the backdrops, then grows both
 * sub buttons and gives them their labels. Closing first strips the labels and shrinks the
 * buttons, rotates back to 0, then fades the full backdrop out and hides both backdrops. Every
 * view is found through owner.requireView(), so these callbacks must arrive while the fragment has
 * a view.
 */
package com.solrorel.vshow.modules.main

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.solrorel.vshow.R
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.floatactionmenu.FloatingActionMenu
import com.solrorel.vshow.widgets.floatactionmenu.SubActionButton

/**
 *按钮菜单状态
 */
class ActionMenuStateListener(
    val owner: IndexDynamicFragment,
    val subButton1: SubActionButton,
    val text: TextView,
    val subButton2: SubActionButton,
    val text2: TextView,
) : FloatingActionMenu.MenuStateChangeListener {

    override fun onMenuOpened(menu: FloatingActionMenu) {
        // Reset to 0 so each open animates the full 0 to -45 sweep, whatever angle an earlier
        // animation left behind.
        owner.requireView().findViewById<ImageView>(R.id.actionButton).rotation = 0f
        val pvHolder = PropertyValuesHolder.ofFloat(
            View.ROTATION, -45f
        )
        val objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
            owner.requireView().findViewById(R.id.actionButton),
            pvHolder
        )
        objectAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
                owner.requireView().findViewById<ImageView>(R.id.actionButtonBg).visibility =
                    View.VISIBLE
                owner.requireView().findViewById<View>(R.id.actionButtonFullBg).visibility =
                    View.VISIBLE
                // Cancel any fade still running from a close, or it would keep writing alpha over
                // the reset to 0 below.
                owner.requireView().findViewById<View>(R.id.actionButtonFullBg).animate()
                    .cancel()
                owner.requireView().findViewById<View>(R.id.actionButtonFullBg).alpha = 0f
                owner.requireView().findViewById<View>(R.id.actionButtonFullBg)
                    .animate()
                    .alpha(1f)
                    .setDuration(200)
                    .start()
            }

            override fun onAnimationEnd(p0: Animator) {
                var layoutParams = subButton1.layoutParams
                // Sub buttons are 70 dp tall while open and 48 dp while closed; reassigning
                // layoutParams makes the new height take effect.
                layoutParams.height = ScreenUtil.dp2px(70)
                subButton1.layoutParams = layoutParams
                // The label goes to setTextView only after the rotation ends; onMenuClosed removes
                // it again.
                subButton1.setTextView(text, null)

                layoutParams = subButton2.layoutParams
                layoutParams.height = ScreenUtil.dp2px(70)
                subButton2.layoutParams = layoutParams
                subButton2.setTextView(text2, null)
            }

            override fun onAnimationCancel(p0: Animator) {
            }

        })
        objectAnimator.start()
    }

    override fun onMenuClosed(menu: FloatingActionMenu) {
        // Start from -45 so the close always sweeps the full way back to 0.
        owner.requireView().findViewById<ImageView>(R.id.actionButton).rotation = -45f
        val pvHolder = PropertyValuesHolder.ofFloat(
            View.ROTATION, 0f
        )
        val objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
            owner.requireView().findViewById(R.id.actionButton),
            pvHolder
        )
        objectAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
                // Labels are removed and heights shrunk at the start, before rotating back,
                // mirroring the open path in reverse order.
                subButton1.removeView(text)
                var layoutParams = subButton1.layoutParams
                layoutParams.height = ScreenUtil.dp2px(48)
                subButton1.layoutParams = layoutParams

                subButton2.removeView(text2)
                layoutParams = subButton2.layoutParams
                layoutParams.height = ScreenUtil.dp2px(48)
                subButton2.layoutParams = layoutParams
            }

            override fun onAnimationEnd(p0: Animator) {
                // Hide both backdrops 200 ms later, matching the fade duration below, so the fade
                // is visible before GONE is set.
                owner.requireView().findViewById<ImageView>(R.id.actionButtonBg).postDelayed({
                    owner.requireView().findViewById<ImageView>(R.id.actionButtonBg).visibility =
                        View.GONE
                    owner.requireView().findViewById<View>(R.id.actionButtonFullBg).visibility =
                        View.GONE
                }, 200)
                owner.requireView().findViewById<View>(R.id.actionButtonFullBg).animate()
                    .cancel()
                owner.requireView().findViewById<View>(R.id.actionButtonFullBg).alpha = 1f
                owner.requireView().findViewById<View>(R.id.actionButtonFullBg)
                    .animate()
                    .alpha(0f)
                    .setDuration(200)
                    .start()
            }

            override fun onAnimationCancel(p0: Animator) {
            }

        })
        objectAnimator.start()
    }
}
