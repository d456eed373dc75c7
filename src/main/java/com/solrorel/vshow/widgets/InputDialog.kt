/*
 * A text-input dialog that is built through its nested Builder, which creates the dialog at once
 * and forwards every setter to it. build returns that same instance, and the caller then shows it.
 * An optional limit trims the input whenever its GBK byte length exceeds maxLength. Both buttons
 * share one click handler: it dismisses the dialog, then reports which button was pressed and the
 * current text to the OnSelectedListener, if one is set. The title, message and tips rows hide
 * themselves when given null or empty text.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.solrorel.vshow.R
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.ScreenUtil
import java.nio.charset.Charset

/**
 * The constructor is private, so instances come only from Builder.
 */
class InputDialog private constructor(context: Context) : AppCompatDialog(context, 0) {

    private val titleView: TextView

    /**
     * Receives the button press. selectId is one of the constants below: 0 for the negative button
     * and 1 for the positive one. inputText is the field's text at the moment of the click.
     */
    interface OnSelectedListener {
        fun onSelected(selectId: Int, inputText: String)
        companion object {
            const val SELECT_ID_NEGATIVE = 0
            const val SELECT_ID_POSITIVE = 1
        }
    }

    private var onSelectedListener: OnSelectedListener? = null
    /**
     * Byte limit measured in GBK. The default of 0, or any negative value, turns the limit off.
     */
    private var maxLength = 0

    init {
        setWindowAttributes()

        setContentView(R.layout.dialog_input)
        titleView = findViewById<TextView>(R.id.title)!!

        findViewById<ClearEditText>(R.id.contentEdit)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The limit counts bytes in GBK encoding, not characters
                if(maxLength > 0){
                    // In GBK an ASCII letter takes one byte and a Chinese character two. With
                    // maxLength 10, five Chinese characters (10 bytes) pass, while a sixth (12
                    // bytes) triggers trimming.
                    if (s.toString().toByteArray(Charset.forName("GBK")).size > maxLength) {
                        // Replacing the text fires this watcher again, and the re-entry runs the
                        // same byte check on the trimmed value.
                        findViewById<ClearEditText>(R.id.contentEdit)!!.setText(OtherUtil.bSubstring(s.toString(),maxLength))
                        // Moves the cursor to the end of the trimmed text so typing continues
                        // where it left off.
                        findViewById<ClearEditText>(R.id.contentEdit)!!.setSelection(findViewById<ClearEditText>(R.id.contentEdit)!!.text.toString().length)
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        // The dialog is dismissed before the listener is called, and the text is read from the
        // field after dismissal. Clicks on any view other than the two buttons only dismiss. With
        // no listener set, both buttons just close the dialog.
        val onClickListener = View.OnClickListener { v ->
            dismiss()
            onSelectedListener?.let {
                when (v.id) {
                    R.id.positiveButton -> it.onSelected(OnSelectedListener.SELECT_ID_POSITIVE, findViewById<ClearEditText>(R.id.contentEdit)!!.text.toString())
                    R.id.negativeButton -> it.onSelected(OnSelectedListener.SELECT_ID_NEGATIVE, findViewById<ClearEditText>(R.id.contentEdit)!!.text.toString())
                }
            }
        }

        findViewById<TextView>(R.id.positiveButton)!!.setOnClickListener(onClickListener)
        findViewById<TextView>(R.id.negativeButton)!!.setOnClickListener(onClickListener)
    }


    /**
     * Resolves the resource and goes through the CharSequence overload, so the hide-on-empty rule
     * applies here too.
     */
    override fun setTitle(titleId: Int) {
        setTitle(context.getString(titleId))
    }

    override fun setTitle(title: CharSequence?) {
        // Writes into the layout's own title view. A null or empty title hides the row instead of
        // leaving a blank gap.
        titleView.text = title
        titleView.visibility = if (!title.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    fun setInputType(type: Int) {
        findViewById<ClearEditText>(R.id.contentEdit)!!.inputType = type
    }

    /**
     * Only stores the limit. Existing text is not trimmed until it next changes, so call this
     * before setText if a prefilled value must obey the limit.
     */
    fun setMaxLength(maxLength: Int) {
        this.maxLength =  (maxLength)
    }

    fun setMinLines(minLines: Int) {
        findViewById<ClearEditText>(R.id.contentEdit)!!.minLines = minLines
    }
    fun setMaxLines(maxLines: Int) {
        findViewById<ClearEditText>(R.id.contentEdit)!!.maxLines = maxLines
    }

    fun setInputHint(hint: CharSequence?) {
        findViewById<ClearEditText>(R.id.contentEdit)!!.hint = hint
    }

    fun setInputHint(resId: Int) {
        findViewById<ClearEditText>(R.id.contentEdit)!!.setHint(resId)
    }

    fun setOnSelectedListener(listener: OnSelectedListener?) {
        onSelectedListener = listener
    }

    fun setMessage(resId: Int) {
        setMessage(context.getString(resId))
    }

    fun setMessage(text: CharSequence?) {
        // A null or empty message hides the row.
        findViewById<TextView>(R.id.message)!!.visibility =
            if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.message)!!.text = text
    }

    fun setText(resId: Int) {
        setText(context.getString(resId))
    }

    fun setText(text: CharSequence?) {
        // Setting the text fires the watcher, so a limit that is already set trims this value.
        findViewById<ClearEditText>(R.id.contentEdit)!!.setText(text)
        // Places the cursor after the inserted text.
        findViewById<ClearEditText>(R.id.contentEdit)!!.setSelection(findViewById<ClearEditText>(R.id.contentEdit)!!.text!!.length)
    }

    fun setPositiveButtonText(resId: Int) {
        setPositiveButtonText(context.getString(resId))
    }

    fun setPositiveButtonText(text: CharSequence?) {
        findViewById<TextView>(R.id.positiveButton)!!.text = text
    }

    fun setNegativeButtonText(resId: Int) {
        setNegativeButtonText(context.getString(resId))
    }

    fun setNegativeButtonText(text: CharSequence?) {
        findViewById<TextView>(R.id.negativeButton)!!.text = text
    }

    fun setTipsText(resId: Int) {
        setTipsText(context.getString(resId))
    }

    fun setTipsText(text: CharSequence?) {
        // A null or empty tip hides the row.
        findViewById<TextView>(R.id.tips)!!.visibility =
            if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tips)!!.text = text
    }

    private fun setWindowAttributes() {
        val window = window!!
        // The soft keyboard opens together with the dialog, and the window pans to stay above it
        // instead of resizing.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )

        // The transparent background lets the layout's own shape show, and the 40dp decor padding
        // keeps the full-width window off the screen edges.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val margin = ScreenUtil.dp2px(40)
        window.decorView.setPadding(
            margin,
            0,
            margin, 0
        )
        val attrs = window.attributes
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = attrs
        window.setGravity(Gravity.CENTER)
        window.setWindowAnimations(R.style.UniversalDialogAnimationStyle)
        window.setDimAmount(0.4f)
    }

    /**
     * The dialog is created when the Builder is, so each setter acts on the live dialog right away
     * and build only hands it back. Calling build twice returns the same dialog. The order of
     * calls matters only for setMaxLength before setText.
     */
    class Builder(context: Context) {

        private val dialog: InputDialog = InputDialog(context)

        fun setCancelable(flag: Boolean): Builder {
            dialog.setCancelable(flag)
            return this
        }

        fun setTitle(title: CharSequence?): Builder {
            dialog.setTitle(title)
            return this
        }

        fun setTitle(resId: Int): Builder {
            dialog.setTitle(resId)
            return this
        }

        fun setInputType(type: Int): Builder {
            dialog.setInputType(type)
            return this
        }

        fun setMaxLength(maxLength: Int): Builder {
            dialog.setMaxLength(maxLength)
            return this
        }

        fun setMinLines(minLines: Int): Builder {
            dialog.setMinLines(minLines)
            return this
        }

        fun setMaxLines(maxLines: Int): Builder {
            dialog.setMaxLines(maxLines)
            return this
        }

        fun setInputHint(hint: CharSequence?): Builder {
            dialog.setInputHint(hint)
            return this
        }

        fun setInputHint(resId: Int): Builder {
            dialog.setInputHint(resId)
            return this
        }

        fun setText(resId: Int): Builder {
            dialog.setText(resId)
            return this
        }

        fun setText(text: CharSequence?): Builder {
            dialog.setText(text)
            return this
        }

        fun setOnSelectedListener(listener: OnSelectedListener?): Builder {
            dialog.setOnSelectedListener(listener)
            return this
        }

        fun setPositiveButtonText(resId: Int): Builder {
            dialog.setPositiveButtonText(resId)
            return this
        }

        fun setPositiveButtonText(text: CharSequence?): Builder {
            dialog.setPositiveButtonText(text)
            return this
        }

        fun setNegativeButtonText(resId: Int): Builder {
            dialog.setNegativeButtonText(resId)
            return this
        }

        fun setNegativeButtonText(text: CharSequence?): Builder {
            dialog.setNegativeButtonText(text)
            return this
        }

        fun setMessageText(resId: Int): Builder {
            dialog.setMessage(resId)
            return this
        }

        fun setMessageText(text: CharSequence?): Builder {
            dialog.setMessage(text)
            return this
        }

        fun setTipsText(resId: Int): Builder {
            dialog.setTipsText(resId)
            return this
        }

        fun setTipsText(text: CharSequence?): Builder {
            dialog.setTipsText(text)
            return this
        }

        /**
         * Does not show the dialog; the caller must call show on the result.
         */
        fun build(): InputDialog {
            return dialog
        }
    }
}
