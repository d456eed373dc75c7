/*
 * A dialog for entering or editing a short text, with a live character counter and OK and Cancel
 * buttons. Callers open it with show(editString, callback), which picks the title from whether the
 * text is empty, fills in the text and registers the callback. Each way of closing goes through
 * dismiss(), which reports the recorded action and the trimmed input once and then resets. The
 * buttons record their action before dismissing; a tap on the content layout leaves the action at
 * ACTION_DISMISS and closes the dialog only while it is cancelable.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.util.PressEffectUtil

class ChatUpDialog(context: Context) : AppCompatDialog(context, 0) {

    companion object{
        const val ACTION_DISMISS = -1
        const val ACTION_POSITIVE_BUTTON_CLICKED = 0
        const val ACTION_NEGATIVE_BUTTON_CLICKED = 1
    }

    /**
     * A no-op until show(editString, callback) replaces it, so a dialog opened with plain show()
     * reports nothing.
     */
    private var listener: (action: Int, inputText: String) -> Unit = { _, _ -> }
    /**
     * Holds which button closed the dialog; it stays ACTION_DISMISS unless a button handler sets
     * it before dismiss().
     */
    private var action = -1
    private var cancelable = true

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.setDimAmount(0.4f)
        setContentView(R.layout.dialog_chat_up)
        findViewById<TextView>(R.id.positiveButton)!!.setText(R.string.ok)
        findViewById<TextView>(R.id.negativeButton)!!.setText(R.string.cancel)

        val contentLayout = findViewById<ConstraintLayout>(R.id.contentLayout)
        // Closes the dialog with the action still ACTION_DISMISS, so the callback sees it as a
        // plain dismissal.
        contentLayout!!.onClick {
            if(cancelable) dismiss()
        }

        val editText = findViewById<EditText>(R.id.editText)
        editText!!.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                val q = p0.toString()
                // The counter only changes while the text has at most 120 characters; past that it
                // keeps its last value, e.g. "120/120".
                if(q.count() <= 120){
                    val textCount = findViewById<TextView>(R.id.textCount)
                    textCount!!.text = "" + q.count() + "/" + 120
                }
            }

            override fun beforeTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        val positiveButton = findViewById<TextView>(R.id.positiveButton)!!
        positiveButton.onClick {
            action = ACTION_POSITIVE_BUTTON_CLICKED
            dismiss()
        }
        val negativeButton = findViewById<TextView>(R.id.negativeButton)!!
        negativeButton.onClick {
            action = ACTION_NEGATIVE_BUTTON_CLICKED
            dismiss()
        }
    }

    override fun show() {
        super.show()
        PressEffectUtil.addPressEffect(findViewById<TextView>(R.id.positiveButton)!!, findViewById(R.id.negativeButton)!!)
        // Reset after showing so that each showing starts out as a plain dismissal.
        action = ACTION_DISMISS
    }

    override fun dismiss() {
        // The guard stops a second dismiss() from calling the listener twice.
        if (isShowing) {
            super.dismiss()
            // Called after the window closes, with the trimmed text; the action is reset
            // afterwards so a later dismissal does not repeat the button action.
            listener.invoke(action, findViewById<EditText>(R.id.editText)!!.getText().toString().trim())
            action = ACTION_DISMISS

            PressEffectUtil.removePressEffect(findViewById<TextView>(R.id.positiveButton)!!, findViewById(R.id.negativeButton)!!)
        }
    }

    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)
        // Mirrored into a field because the content-layout tap handler checks it.
        cancelable = flag
    }

    fun show(editString: String, callback: (action: Int, inputText: String) -> Unit) {
        listener = callback

        if(editString.isEmpty()){
            findViewById<TextView>(R.id.alertTitle)!!.setText(R.string.add_words)
        }else{
            findViewById<TextView>(R.id.alertTitle)!!.setText(R.string.edit_words)
        }

        findViewById<EditText>(R.id.editText)!!.setText(editString)

        show()
    }

}
