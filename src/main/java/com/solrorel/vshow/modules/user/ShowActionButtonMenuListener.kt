/*
 * Reacts to the floating menu opening or closing by rotating the main action button between 0 and
 * -45 degrees. Each rotation gets a listener that resizes the three sub-action buttons and shows
 * or hides the backdrop. Both animator listeners read the constructor's activity and its button
 * and text view pairs through this object.
 */
package com.solrorel.vshow.modules.user

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.solrorel.vshow.R
import com.solrorel.vshow.widgets.floatactionmenu.FloatingActionMenu
import com.solrorel.vshow.widgets.floatactionmenu.SubActionButton

class ShowActionButtonMenuListener(
        val activity: HomePageActivity,
        val subActionButton1 : SubActionButton,
        val subActionButton1TextView : TextView,
        val subActionButton2 : SubActionButton,
        val subActionButton2TextView : TextView,
        val subActionButton3 : SubActionButton,
        val subActionButton3TextView : TextView) : FloatingActionMenu.MenuStateChangeListener {
    override fun onMenuOpened(menu: FloatingActionMenu?) {
        // With only one target value, the animator starts from the view's current rotation, so
        // setting 0 first fixes the start point. onMenuClosed does the same with -45.
        activity.findViewById<ImageView>(R.id.actionButton).rotation = 0f
        val pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, (-45.0f))
        val animation = ObjectAnimator.ofPropertyValuesHolder(activity.findViewById<ImageView>(R.id.actionButton), pvhR)
        animation.addListener(MenuOpenedAnimatorListener(this))
        animation.start()
    }

    override fun onMenuClosed(menu: FloatingActionMenu?) {
        activity.findViewById<ImageView>(R.id.actionButton).rotation = -45f
        val pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0.0f)
        val animation = ObjectAnimator.ofPropertyValuesHolder(activity.findViewById<ImageView>(R.id.actionButton), pvhR)
        animation.addListener(MenuClosedAnimatorListener(this))
        animation.start()
    }
}
