/*
 * Shows a full-width dialog on a transparent, dimmed window with a single confirm button. It is
 * configured through a Builder that creates the dialog at once and forwards every setter to it.
 * The dialog records how it closed in action. Each dismiss reports that value and the noPrompt
 * check state to the listener, then resets action so the next showing starts from ACTION_DISMISS.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialog
import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.util.PressEffectUtil
import kotlinx.android.synthetic.main.dialog_universal.*

/**
 *
 * 全屏透明的提示边框Dialog
 */
class AlertDialog private constructor(context: Context): AppCompatDialog(context, 0) {

    // Defaults to a no-op so dismiss can call it even when no listener was set.
    private var listener:(Int, Boolean)->Unit = { _, _ -> }
    // Outcome passed to the listener on dismiss; only the positive button changes it, and show and
    // dismiss both put it back to ACTION_DISMISS.
    private var action = AlertDialog.ACTION_DISMISS
    private var cancelable = true

    companion object {
        const val ACTION_DISMISS = -1
        const val ACTION_BUTTON_CLICKED = 0
    }

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.setDimAmount(0.4f)

        // Must run before any synthetic view reference below, since those views come from this
        // layout. Hiding the negative button and lineV leaves positiveButton as the only button.
        setContentView(R.layout.dialog_universal)
        negativeButton.visibility = View.GONE
        lineV.visibility = View.GONE
        positiveButton.setText(R.string.i_know)
        // Tapping the content area closes the dialog only while cancelable is true, so it follows
        // the same flag that setCancelable gives the framework for back presses.
        contentLayout.onClick {
            if (cancelable) {
                dismiss()
            }
        }

        // Sets action before dismiss so the listener sees ACTION_BUTTON_CLICKED; any other way of
        // closing reports ACTION_DISMISS.
        positiveButton.onClick {
            action = ACTION_BUTTON_CLICKED
            dismiss()
        }
    }

    override fun show() {
        super.show()
        PressEffectUtil.addPressEffect(positiveButton)
        // Reset after showing so a value left over from an earlier showing is not reported.
        action = ACTION_DISMISS
    }

    // The listener runs after the window closes and before action is reset, so it gets this
    // close's outcome once per dismiss call.
    override fun dismiss() {
        super.dismiss()
        listener(action, noPrompt.isChecked)
        action = ACTION_DISMISS
        PressEffectUtil.removePressEffect(positiveButton)
    }

    // Also kept locally because the content-area tap handler reads it.
    override fun setCancelable(flag:Boolean) {
        super.setCancelable(flag)
        cancelable = flag
    }

    // A null or empty title hides the title view instead of leaving blank space.
    override fun setTitle(title: CharSequence?) {
        alertTitle.text = title
        alertTitle.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun setTitle(titleId: Int) {
        setTitle(context.getString(titleId))
    }

    fun setMessage(message: CharSequence) {
        alertMessage.text = message
        // An empty message hides the message view.
        alertMessage.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
    }

    fun setMessage(messageId: Int) {
        setMessage(context.getString(messageId))
    }

    fun setButtonText(text: CharSequence) {
        positiveButton.text = text
    }

    fun setButtonText(textId: Int) {
        setButtonText(context.getString(textId))
    }

    fun setMessageGravity(gravity: Int) {
        alertMessage.gravity = gravity
    }

    // Visibility and checked state are set separately; a hidden noPrompt still reports its checked
    // value to the listener.
    fun showDoNotRemindAgain(show: Boolean, checked:Boolean) {
        noPrompt.visibility = if (show) View.VISIBLE else View.GONE
        noPrompt.isChecked = checked
    }

    fun setListener(listener:(action:Int, noPromptChecked:Boolean)->Unit) {
        this.listener = listener
    }

    // The dialog exists from the moment the Builder is constructed, each setter changes it at
    // once, and build returns that same instance every time.
    class Builder(context: Context) {

        private val dialog = AlertDialog(context)

        fun build(): AlertDialog {
            return dialog
        }

        fun setTitle(title: CharSequence): Builder {
            dialog.setTitle(title)
            return this
        }

        fun setTitle(titleId: Int): Builder {
            dialog.setTitle(titleId)
            return this
        }

        fun setMessage(message: CharSequence): Builder {
            dialog.setMessage(message)
            return this
        }

        fun setMessage(messageId: Int): Builder {
            dialog.setMessage(messageId)
            return this
        }

        fun setButtonText(text: CharSequence): Builder {
            dialog.setButtonText(text)
            return this
        }

        fun setButtonText(textId: Int): Builder {
            dialog.setButtonText(textId)
            return this
        }

        fun setCancelable(flag: Boolean): Builder {
            dialog.setCancelable(flag)
            return this
        }

        fun setMessageGravity(gravity: Int): Builder {
            dialog.setMessageGravity(gravity)
            return this
        }

        fun showDoNotRemindAgain(show: Boolean, checked:Boolean): Builder {
            dialog.showDoNotRemindAgain(show, checked)
            return this
        }

        fun setListener(listener: (action:Int, noPromptChecked:Boolean)->Unit): Builder {
            dialog.setListener(listener)
            return this
        }

    }

}
