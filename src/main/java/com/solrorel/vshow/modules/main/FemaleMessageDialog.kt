/*
 * Modal dialog with a single button: tapping it records a tracking event through ChannelLibrary
 * and then closes the dialog.
 */
package com.solrorel.vshow.modules.main

import android.app.Activity
import androidx.appcompat.app.AppCompatDialog
import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.channellibrary.ChannelLibrary
import kotlinx.android.synthetic.main.dialog_female_message.*

class FemaleMessageDialog(activity: Activity) : AppCompatDialog(activity, 0) {

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        window!!.setDimAmount(0.5f)
        setContentView(R.layout.dialog_female_message)
        // Back presses and outside taps cannot close the dialog, so the button is the only way out
        // and the event is always logged on exit.
        setCancelable(false)

        femaleMessageBtn.onClick {
            ChannelLibrary.trackingEvent("完成新手引导(女)")
            dismiss()
        }
    }
}
