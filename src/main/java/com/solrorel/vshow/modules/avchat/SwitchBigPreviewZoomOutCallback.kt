/*
 * Finishes swapping the big and small previews: it shrinks the zoomed-out preview, hides it, then
 * fades it back in. The fade is posted to the other preview's view, and when it ends both previews
 * become clickable again.
 */
package com.solrorel.vshow.modules.avchat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import androidx.cardview.widget.CardView
import com.solrorel.vshow.R

internal class SwitchBigPreviewZoomOutCallback(
    val activity: AVChatActivity,
    val zoomOutPreviewLayout: View,
    val zoomOutPreviewView: View,
    val ev: Float,
    val zoomInPreviewLayout: View
) : () -> Unit {
    override fun invoke() {
        activity.zoomPreviewLayout(
            zoomOutPreviewLayout, zoomOutPreviewView, true, false
        )
        (zoomOutPreviewLayout as CardView).alpha = 0F
        // The remote preview takes the elevation ev that the caller hands in.
        activity.findViewById<CardView>(R.id.remotePreviewLayout).elevation = ev
        // Posting starts the fade on a later main-thread pass rather than inside this call, and
        // the view stays at alpha 0 until then.
        zoomInPreviewLayout.post {
            // Cancelling stops an earlier fade before its 200ms run is restarted from here.
            zoomOutPreviewLayout.animate().cancel()
            zoomOutPreviewLayout.animate().alpha(1F).setDuration(200).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Both previews accept clicks again only after the fade ends.
                    activity.findViewById<CardView>(R.id.localPreviewLayout).isClickable = true
                    activity.findViewById<CardView>(R.id.remotePreviewLayout).isClickable = true
                }
            }).start()
        }
    }
}
