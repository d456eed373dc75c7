/*
 * Acts only while noBackHintLayout is fully shown. It fades that hint out, hides noBackClickView
 * and sets the same 300 dp margin. It then opens the gift dialog with show(true) and hides the
 * other views after a 10 ms post.
 */
package com.solrorel.vshow.modules.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.ChatInputView

class NoBackClickListener(private val activity: ChatActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        // Both alpha exactly 1 and VISIBLE are required, so a click during the fade or after the
        // hint is gone does nothing.
        if (activity.findViewById<ConstraintLayout>(R.id.noBackHintLayout).alpha == 1f &&
                activity.findViewById<ConstraintLayout>(R.id.noBackHintLayout).visibility == View.VISIBLE) {
            // Cancelling first stops any animation already running on the hint before the 400 ms
            // fade-out starts.
            activity.findViewById<ConstraintLayout>(R.id.noBackHintLayout).animate().cancel()
            activity.findViewById<ConstraintLayout>(R.id.noBackHintLayout).animate().alpha(0f)
                .setStartDelay(0L).setDuration(400)
                .setInterpolator(LinearInterpolator()).setListener(object : AnimatorListenerAdapter() {
                    // The hint leaves the layout only when the fade ends. Until then its alpha is
                    // below 1, which already fails the check above.
                    override fun onAnimationEnd(animation: Animator) {
                        activity.findViewById<ConstraintLayout>(R.id.noBackHintLayout).visibility = View.GONE
                    }
                }).start()
            activity.findViewById<View>(R.id.noBackClickView).visibility = View.GONE
            activity.findViewById<ChatInputView>(R.id.chatInputView).showDialog()
            activity.findViewById<ChatInputView>(R.id.chatInputView).hideKeyboard()
            activity.setRecyclerBottomMargin(ScreenUtil.dp2px(300))
            activity.findViewById<ChatInputView>(R.id.chatInputView).postDelayed({
                activity.giftDialog.show(true)
                activity.findViewById<ConstraintLayout>(R.id.chatFemaleFastLayout).visibility = View.GONE
                activity.findViewById<ChatInputView>(R.id.chatInputView).visibility = View.GONE
            }, 10)
        }
    }
}
