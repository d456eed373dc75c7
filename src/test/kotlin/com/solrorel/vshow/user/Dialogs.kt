package com.solrorel.vshow.user

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.host.Host
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What a user does with the dialog on top, and the text of the latest toast. */
object Dialogs {

    private fun root(): View = ShadowDialog.getLatestDialog().window!!.decorView

    fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) }
        else -> null
    }

    /** Clicks the visible view showing text in the dialog on top, or else under root. */
    fun clickText(text: String, root: View = root()) {
        find(root) { it is TextView && it.isShown && it.text.toString() == text }!!.performClick()
        Host.run(100)
    }

    fun clickId(id: Int) {
        root().findViewById<View>(id).performClick()
        Host.run(100)
    }

    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text?.toString()
}
