/*
 * A confirmation dialog with a title, a message, OK and cancel buttons and an optional checkbox,
 * which reports how it was closed through one listener. A button tap records an action code and
 * then calls dismiss. dismiss is the one place the listener runs, and it passes that code together
 * with the checkbox state. A close that no button started therefore reports ACTION_DISMISS. show
 * and dismiss add and remove the press effect on both buttons and reset the action, so the same
 * instance can be shown again. The constructor is private, so instances come only from Builder.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.util.PressEffectUtil

class SelectDialog private constructor(context: Context): AppCompatDialog(context, 0) {

    /**
     * Receives the action code and whether the checkbox is checked; the default does nothing, so a
     * dialog without setListener closes silently.
     */
    private var listener = { _: Int, _: Boolean -> }
    /**
     * A button handler sets this just before dismiss, and dismiss reads it; any other close leaves
     * it at ACTION_DISMISS.
     */
    private var action = ACTION_DISMISS
    /**
     * Kept here because the contentLayout tap handler below reads it.
     */
    private var cancelable = true

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        // This runs after setWindowAttributes, so this width replaces any width that call set.
        window!!.attributes!!.width = ViewGroup.LayoutParams.MATCH_PARENT
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.setDimAmount(0.4f)
        setContentView(R.layout.dialog_universal)
        findViewById<TextView>(R.id.positiveButton).setText(R.string.ok)
        findViewById<TextView>(R.id.negativeButton).setText(R.string.cancel)

        // Tapping contentLayout closes the dialog only while cancelable is true, and that close
        // reports ACTION_DISMISS.
        onClick(findViewById<ConstraintLayout>(R.id.contentLayout)) { if (cancelable) dismiss() }
        onClick(findViewById<TextView>(R.id.positiveButton)) {action = ACTION_POSITIVE_BUTTON_CLICKED; dismiss()}
        onClick(findViewById<TextView>(R.id.negativeButton)) {action = ACTION_NEGATIVE_BUTTON_CLICKED; dismiss()}
    }

    override fun show() {
        super.show()
        PressEffectUtil.addPressEffect(arrayOf<View>(findViewById(R.id.positiveButton), findViewById(R.id.negativeButton)))
        // Reset after showing, so a reused dialog does not report the button from its last
        // showing.
        action = ACTION_DISMISS
    }

    override fun dismiss() {
        // Skipping a dialog that is already closed keeps the listener from running twice for one
        // showing.
        if(!isShowing) return
        super.dismiss()
        // The checkbox is read even when it is hidden, so the listener gets whatever state
        // showDoNotRemindAgain last set.
        listener(action, findViewById<CheckBox>(R.id.noPrompt).isChecked)
        action = ACTION_DISMISS
        PressEffectUtil.removePressEffect(arrayOf<View>(findViewById(R.id.positiveButton), findViewById(R.id.negativeButton)))
    }

    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)
        cancelable = flag
    }

    override fun setTitle(title: CharSequence?) {
        findViewById<TextView>(R.id.alertTitle).text = title
        // A null or empty title hides the view so that it takes no space.
        findViewById<TextView>(R.id.alertTitle).visibility = if(title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Resolves the string, then reuses the CharSequence overload so the same visibility rule
     * applies.
     */
    override fun setTitle(titleId: Int) = setTitle(context.getString(titleId))

    fun setMessage(message: CharSequence) {
        findViewById<TextView>(R.id.alertMessage).text = message
        findViewById<TextView>(R.id.alertMessage).visibility = if(message.isEmpty()) View.GONE else View.VISIBLE
    }

    fun setMessage(messageId: Int) = setMessage(context.getString(messageId))

    fun setPositiveButtonText(text: CharSequence) {findViewById<TextView>(R.id.positiveButton).text = text}

    fun setPositiveButtonText(textId: Int) = setPositiveButtonText(context.getString(textId))

    fun setNegativeButtonText(text: CharSequence) {findViewById<TextView>(R.id.negativeButton).text = text}

    fun setNegativeButtonText(textId: Int) = setNegativeButtonText(context.getString(textId))

    fun setMessageGravity(gravity: Int) {findViewById<TextView>(R.id.alertMessage).gravity = gravity}

    /**
     * show controls visibility; checked sets the starting state that dismiss later reports.
     */
    fun showDoNotRemindAgain(show: Boolean, checked: Boolean) {
        findViewById<CheckBox>(R.id.noPrompt).visibility = if(show) View.VISIBLE else View.GONE
        findViewById<CheckBox>(R.id.noPrompt).isChecked = checked
    }

    fun setListener(listener: (Int, Boolean) -> Unit) {this.listener = listener}

    companion object {
        const val ACTION_POSITIVE_BUTTON_CLICKED = 0
        const val ACTION_NEGATIVE_BUTTON_CLICKED = 1
        /**
         * Negative, so it cannot clash with the button codes 0 and 1.
         */
        const val ACTION_DISMISS = -1

    }

    /**
     * Holds one dialog created up front; each setter changes it and returns the Builder, and build
     * returns that same instance every time.
     */
    class Builder(context: Context) {
        private val dialog = SelectDialog(context)
        fun build() = dialog
        fun setTitle(title: CharSequence) = apply {dialog.setTitle(title)}
        fun setTitle(titleId: Int) = apply {dialog.setTitle(titleId)}
        fun setMessage(message: CharSequence) = apply {dialog.setMessage(message)}
        fun setMessage(messageId: Int) = apply {dialog.setMessage(messageId)}
        fun setPositiveButtonText(text: CharSequence) = apply {dialog.setPositiveButtonText(text)}
        fun setPositiveButtonText(textId: Int) = apply {dialog.setPositiveButtonText(textId)}
        fun setNegativeButtonText(text: CharSequence) = apply {dialog.setNegativeButtonText(text)}
        fun setNegativeButtonText(textId: Int) = apply {dialog.setNegativeButtonText(textId)}
        fun setCancelable(flag: Boolean) = apply {dialog.setCancelable(flag)}
        fun setMessageGravity(gravity: Int) = apply {dialog.setMessageGravity(gravity)}
        fun showDoNotRemindAgain(show: Boolean, checked: Boolean) = apply {dialog.showDoNotRemindAgain(show, checked)}
        fun setListener(function: (Int, Boolean) -> Unit) = apply {dialog.setListener(function)}
    }
}
