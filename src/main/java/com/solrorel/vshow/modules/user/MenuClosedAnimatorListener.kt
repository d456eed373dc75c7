/*
 * Collapses the sub-action buttons and hides the menu backdrop while the action button's closing
 * rotation runs. At start it removes each button's label text view and sets its height to 48dp,
 * undoing the 70dp open state from MenuOpenedAnimatorListener. At end it fades the full backdrop
 * out and then hides both backdrop views.
 */
package com.solrorel.vshow.modules.user

import android.animation.Animator
import android.view.View
import android.widget.ImageView

import com.solrorel.vshow.R
import com.solrorel.vshow.util.ScreenUtil

class MenuClosedAnimatorListener(val listener : ShowActionButtonMenuListener) : Animator.AnimatorListener{

    /**
     * This runs before the rotation moves, so the buttons shrink at once instead of waiting for
     * the rotation to finish.
     */
    override fun onAnimationStart(animation: Animator?) {
        listener.subActionButton1.removeView(listener.subActionButton1TextView)
        var lp = listener.subActionButton1.layoutParams
        lp.height = ScreenUtil.dp2px(48)
        listener.subActionButton1.layoutParams = lp

        listener.subActionButton2.removeView(listener.subActionButton2TextView)
        lp = listener.subActionButton2.layoutParams
        lp.height = ScreenUtil.dp2px(48)
        listener.subActionButton2.layoutParams = lp

        listener.subActionButton3.removeView(listener.subActionButton3TextView)
        lp = listener.subActionButton3.layoutParams
        lp.height = ScreenUtil.dp2px(48)
        listener.subActionButton3.layoutParams = lp
    }

    override fun onAnimationRepeat(animation: Animator?) {

    }

    override fun onAnimationEnd(animation: Animator?) {
        // The 200ms delay matches the fade duration below, so both views become GONE only after
        // the backdrop has reached alpha 0.
        listener.activity.findViewById<ImageView>(R.id.actionButtonBg).postDelayed({
            listener.activity.findViewById<ImageView>(R.id.actionButtonBg).visibility = View.GONE
            listener.activity.findViewById<View>(R.id.actionButtonFullBg).visibility = View.GONE
        },200)
        // This stops any fade-in still running from the open listener, which would otherwise
        // override the alpha set on the next line.
        listener.activity.findViewById<View>(R.id.actionButtonFullBg).animate().cancel()
        listener.activity.findViewById<View>(R.id.actionButtonFullBg).alpha = 1f
        listener.activity.findViewById<View>(R.id.actionButtonFullBg).animate().alpha(0f).setDuration(200).start()
    }

    override fun onAnimationCancel(animation: Animator?) {

    }
}
