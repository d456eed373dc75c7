/*
 * Expands the menu while the action button's opening rotation runs. At start it shows both
 * backdrop views and fades the full backdrop in. At end it grows each sub-action button to 70dp
 * and attaches its label text view. The closing listener reverses both steps, so sizes and views
 * must stay matched between the two.
 */
package com.solrorel.vshow.modules.user

import android.animation.Animator
import android.view.View
import android.widget.ImageView

import com.solrorel.vshow.R
import com.solrorel.vshow.util.ScreenUtil

class MenuOpenedAnimatorListener(val listener : ShowActionButtonMenuListener) : Animator.AnimatorListener{
    override fun onAnimationStart(animation: Animator?) {
        listener.activity.findViewById<ImageView>(R.id.actionButtonBg).visibility = View.VISIBLE
        listener.activity.findViewById<View>(R.id.actionButtonFullBg).visibility = View.VISIBLE

        // Stopping an unfinished fade-out and resetting alpha to 0 means the fade-in starts from
        // fully transparent, even when the menu reopens within 200ms of closing.
        listener.activity.findViewById<View>(R.id.actionButtonFullBg).animate().cancel()
        listener.activity.findViewById<View>(R.id.actionButtonFullBg).alpha = 0f
        listener.activity.findViewById<View>(R.id.actionButtonFullBg).animate().alpha(1f).setDuration(200).start()
    }

    override fun onAnimationRepeat(animation: Animator?) {

    }

    /**
     * Height and label change only after the rotation ends, so the buttons grow once the action
     * button has reached -45 degrees.
     */
    override fun onAnimationEnd(animation: Animator?) {
        var lp = listener.subActionButton1.layoutParams
        lp.height = ScreenUtil.dp2px(70)
        listener.subActionButton1.layoutParams = lp
        listener.subActionButton1.setTextView(listener.subActionButton1TextView, null)

        lp = listener.subActionButton2.layoutParams
        lp.height = ScreenUtil.dp2px(70)
        listener.subActionButton2.layoutParams = lp
        listener.subActionButton2.setTextView(listener.subActionButton2TextView, null)

        lp = listener.subActionButton3.layoutParams
        lp.height = ScreenUtil.dp2px(70)
        listener.subActionButton3.layoutParams = lp
        listener.subActionButton3.setTextView(listener.subActionButton3TextView, null)
    }

    override fun onAnimationCancel(animation: Animator?) {

    }
}
