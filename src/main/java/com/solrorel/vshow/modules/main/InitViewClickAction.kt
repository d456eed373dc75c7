/*
 * When the fragment has users to greet, a click opens a bottom sheet with text (id 0) and photo
 * (id 1) items. Item clicks go to SheetItemClickListener and dismissal goes to
 * InitViewDismissListener.
 */
package com.solrorel.vshow.modules.main

import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.widgets.BSheetDialog

internal class InitViewClickAction(val fragment: IndexNewerFragment) : (View) -> Unit{
    override fun invoke(view: View) {
        // If chatUpList is empty, the click does nothing.
        if (fragment.chatUpList.isNotEmpty()) {
             BSheetDialog.Builder(fragment.context!!).apply {
                 addItem(0, R.string.send_text)
                 addItem(1, R.string.send_photo)
                 setOnItemClickListener(SheetItemClickListener(this@InitViewClickAction))
                 build().apply {
                     this.setOnDismissListener(InitViewDismissListener(this@InitViewClickAction))
                     show()
                 }
                 // The layout is hidden right after show(), while the sheet is open, and it is
                 // checked again on dismissal.
                 if(fragment.newerChatUpLayout!=null){
                     fragment.newerChatUpLayout!!.visibility = View.GONE
                 }
            }
        }
    }
}
