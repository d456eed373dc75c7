/*
 * A small popup with resend and delete buttons, shown above an anchor view, that reports the
 * user's choice through one callback. The constructor inflates and measures the layout once. show
 * uses those sizes to place the popup, resets the action and adds the press effect. A button tap
 * records an action code and calls dismiss. dismiss alone calls the listener and removes the press
 * effect, so a tap on the body or outside reports ACTION_DISMISS.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.util.PressEffectUtil

class SendFailPopupWindow(context: Context): PopupWindow(context, null, 0) {

    private var listener = { _: Int -> }
    private var action = ACTION_DISMISS

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_send_fail, null, false)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Together with isFocusable, a touch outside the popup closes it through dismiss.
        isOutsideTouchable = true
        isFocusable = true
        update()
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth and measuredHeight give the
        // layout's natural size, which show reads.
        contentView.measure(0, 0)
        contentView.setOnClickListener { dismiss() }
        onClick(contentView.findViewById(R.id.popupResend)) { action = ACTION_RESEND_BUTTON_CLICKED; dismiss() }
        onClick(contentView.findViewById(R.id.popupDelete)) { action = ACTION_DELETE_BUTTON_CLICKED; dismiss() }
    }

    override fun dismiss() {
        // Guards a popup that is already closed, so the listener fires once per showing.
        if (!isShowing) return
        super.dismiss()
        listener(action)
        val popupButtons = arrayOf<View>(contentView.findViewById<TextView>(R.id.popupResend), contentView.findViewById<TextView>(R.id.popupDelete))
        PressEffectUtil.removePressEffect(popupButtons)
    }

    fun setClickListener(listener: (Int) -> Unit) {this.listener = listener}

    fun show(anchorView: View) {
        // Centre the popup horizontally over the anchor and place it above it
        val contentWidth = contentView.measuredWidth
        val anchorWidth = anchorView.width
        // For example, content 300 px over a 100 px anchor gives xOff -100, which centres the
        // popup; content no wider than the anchor stays aligned to the anchor's left edge.
        val xOff = if(contentWidth > anchorWidth) -((contentWidth - anchorWidth) / 2) else 0
        // showAsDropDown places the popup below the anchor, so moving it up by the anchor height
        // plus the popup height puts it just above; for example, 48 + 120 gives -168.
        val yOff = -(anchorView.height + contentView.measuredHeight)

        showAsDropDown(anchorView, xOff, yOff)
        // Reset on each showing so that an earlier button choice is not reported again.
        action = ACTION_DISMISS
        val popupButtons = arrayOf<View>(contentView.findViewById<TextView>(R.id.popupResend), contentView.findViewById<TextView>(R.id.popupDelete))
        PressEffectUtil.addPressEffect(popupButtons)
    }

    companion object {
        const val ACTION_RESEND_BUTTON_CLICKED = 0
        const val ACTION_DELETE_BUTTON_CLICKED = 1
        const val ACTION_DISMISS = -1
    }

    class Builder(context: Context) {
        private val popupWindow = SendFailPopupWindow(context)
        fun build() = popupWindow
        fun setClickListener(function: (Int) -> Unit) = apply {popupWindow.setClickListener(function)}

    }
}
