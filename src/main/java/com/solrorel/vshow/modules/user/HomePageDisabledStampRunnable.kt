/*
 * Swaps the disabled-user flag image to the stamp animation and starts it; the cast expects that
 * drawable to be an AnimationDrawable.
 */
package com.solrorel.vshow.modules.user

import android.graphics.drawable.AnimationDrawable
import android.widget.ImageView
import com.solrorel.vshow.R

internal class HomePageDisabledStampRunnable(private val activity: HomePageActivity) :
    Runnable {
    override fun run() {
        activity.findViewById<ImageView>(R.id.disableUserFlag).setImageResource(R.drawable.stamp_animation)
        (activity.findViewById<ImageView>(R.id.disableUserFlag).drawable as AnimationDrawable).start()
    }
}
