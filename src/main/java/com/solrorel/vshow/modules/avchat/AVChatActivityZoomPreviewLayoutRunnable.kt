/*
 * Moves the call preview between full size and a small top-right card, animated over 200 ms or
 * applied at once. Both paths set the same scale, translation and radius, then fix the inner
 * preview's height and call the callback last, after layout is requested.
 */
package com.solrorel.vshow.modules.avchat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.util.ScreenUtil

internal class AVChatActivityZoomPreviewLayoutRunnable(
    private val activity: AVChatActivity,
    private val zoomOut: Boolean,
    private val preViewLayout: View,
    private val animate: Boolean,
    private val previewView: View,
    private val callback: () -> Unit
): Runnable {

    override fun run() {
        // Identity values, so a zoom-in returns the preview to full size with square corners.
        var scaleX = 1f
        var scaleY = 1f
        var translationX = 0f
        var translationY = 0f
        var radius = 0f

        if (zoomOut) {
            scaleX = 0.28f
            // Example: width 1080 gives 302.4 + 0.5, so 302 px; 302 / 0.5625 + 0.5 rounds to 537,
            // so a 1920 px height gives scaleY near 0.28, keeping the card at 9:16.
            val widthIntegerPart = (scaleX * preViewLayout.width + 0.5f).toInt()
            val aspectRatio = 9f / 16
            val heightIntegerPart = ((widthIntegerPart / aspectRatio) + 0.5f).toInt()
            scaleY = heightIntegerPart.toFloat() / preViewLayout.height

            translationX = -ScreenUtil.dp2px(16).toFloat()
            // With the pivot at the top-right, this places the card 16 dp from the right edge and
            // 16 dp below the status bar.
            translationY = -translationX + ScreenUtil.statusBarHeight
            // Divided by the scale so the shrunken corner still shows about 8 dp.
            radius = ScreenUtil.dp2px(8) / scaleX
        }

        preViewLayout.pivotX = preViewLayout.width.toFloat()
        preViewLayout.pivotY = 0f

        if (animate) {
            preViewLayout.animate()
                .scaleX(scaleX).scaleY(scaleY)
                .translationX(translationX).translationY(translationY)
                .setDuration(200)
                .setInterpolator(AVChatActivity.animationInterpolator)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        val params =
                            previewView.layoutParams as ConstraintLayout.LayoutParams
                        if (zoomOut) {
                            params.height = activity.screenHeight
                        } else {
                            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                        }
                        (preViewLayout as CardView).radius = radius
                        previewView.requestLayout()

                        callback()
                    }
                }).start()
        } else {
            preViewLayout.scaleX = scaleX
            preViewLayout.scaleY = scaleY
            preViewLayout.translationX = translationX
            preViewLayout.translationY = translationY

            val params =
                previewView.layoutParams as ConstraintLayout.LayoutParams
            if (zoomOut) {
                params.height = activity.screenHeight
            } else {
                params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            }
            (preViewLayout as CardView).radius = radius
            previewView.requestLayout()

            callback()
        }
    }
}
