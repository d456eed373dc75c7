/*
 * Builds and shows a bottom-anchored, full-width dialog made of a vertical list of tappable text
 * rows, an optional hint above them and a cancel button. The Builder creates the dialog at once
 * and forwards each call to it, so the hint and the rows are applied in the order the calls are
 * made. Setting the hint before adding rows decides whether a divider comes before the first row.
 * Each row keeps its caller-given id as its view tag. Tapping a row or the cancel button first
 * dismisses the dialog, then notifies the matching listener if one is set.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatDialog
import com.solrorel.vshow.R
import com.solrorel.vshow.model.ChatUpList
import com.solrorel.vshow.util.ScreenUtil

/**
 * Bottom action-sheet dialog with an optional hint, a list of items and a cancel button.
 */
class BSheetDialog private constructor(context: Context) : AppCompatDialog(context, 0) {
    /**
     * Every row is full width and 52 dp tall, and this one params object is shared by all rows.
     */
    private val itemViewParams = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(52))
    /**
     * Dividers between rows are 0.5 dp tall, converted by ScreenUtil.dp2px.
     */
    private val lineParams = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(.5f))

    /**
     * These are looked up once in init from the dialog_bsheet layout, and later calls assume they
     * were found.
     */
    private val hintView: TextView?
    private val itemLayout: LinearLayout?
    private val cancelButton: TextView?
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * This is invoked only after the dialog has already been dismissed by the cancel button.
     */
    private var cancelButtonClickListener: View.OnClickListener? = null

    /**
     * All rows share this listener, which reads each row's id back from its tag; addItem always
     * sets that tag to an Int.
     */
    private val onClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            dismiss()
            val id = v.tag as Int
            if (onItemClickListener != null) {
                onItemClickListener!!.onItemClick(id)
            }
        }
    }

    /**
     * Window attributes are set before setContentView. The cancel button dismisses first, then
     * passes the same view to cancelButtonClickListener if one is set.
     */
    init {
        setWindowAttributes()
        setContentView(R.layout.dialog_bsheet)
        hintView = findViewById(R.id.hint)
        itemLayout = findViewById(R.id.itemLayout)
        cancelButton = findViewById(R.id.cancel)
        cancelButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
                if (cancelButtonClickListener != null) {
                    cancelButtonClickListener!!.onClick(view)
                }
            }
        })
    }

    private fun setWindowAttributes() {
        val window = window!!
        // A transparent background with zero decor padding lets the layout itself reach the screen
        // edges, and the dim of 0.4 darkens the content behind the sheet.
        window.setBackgroundDrawable(ColorDrawable(0))
        window.decorView.setPadding(0, 0, 0, 0)
        val lp = window.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = lp
        window.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.BSheetDialog)
        window.setDimAmount(.4f)
    }


    /**
     * The three shorter overloads resolve the string resource and default to
     * R.color.white_purple_text_selector before reaching the four-argument form.
     */
    fun addItem(id: Int, resId: Int) {
        addItem(id, context.getString(resId), R.color.white_purple_text_selector)
    }

    fun addItem(id: Int, text: CharSequence?) {
        addItem(id, text, R.color.white_purple_text_selector)
    }

    fun addItem(id: Int, resId: Int, @ColorRes textColor: Int) {
        addItem(id, context.getString(resId), textColor)
    }

    /**
     * Appends one row to itemLayout, so rows keep their insertion order. Ids are not checked for
     * duplicates, so two rows with the same id report the same value.
     */
    fun addItem(id: Int, text: CharSequence?, @ColorRes textColor: Int) {
        // A divider goes before every item except the first one when no hint is shown
        if (itemLayout!!.childCount != 0 || hintView!!.visibility == View.VISIBLE) {
            val lineView = View(context)
            lineView.setBackgroundResource(R.color.line444)
            itemLayout.addView(lineView, lineParams)
        }
        val tv = TextView(context)
        tv.gravity = Gravity.CENTER
        // This first tries textColor as a color state list, so selectors work. If that throws, it
        // tries a plain color resource. If that also throws, the number itself is used as an ARGB
        // color.
        try {
            tv.setTextColor(context.resources.getColorStateList(textColor))
        } catch (e: Exception) {
            try {
                @Suppress("DEPRECATION")
                tv.setTextColor(context.resources.getColor(textColor))
            } catch (e: Exception) {
                tv.setTextColor(textColor)
            }
        }
        // The size is in dp rather than sp, so it does not follow the user's font scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        tv.text = text
        tv.tag = id
        tv.isFocusable = true
        tv.isClickable = true
        tv.setOnClickListener(onClickListener)
        tv.setBackgroundResource(R.drawable.bsheet_dialog_item_bg)
        itemLayout.addView(tv, itemViewParams)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    fun setHint(resId: Int) {
        val text = context.getString(resId)
        setHint(text)
    }

    /**
     * An empty hint hides the view with GONE. Because addItem checks this visibility, a hint set
     * after rows already exist gets no divider before the first row.
     */
    fun setHint(hint: CharSequence) {
        hintView!!.text = hint
        hintView.visibility = if (hint.isEmpty()) View.GONE else View.VISIBLE
    }

    fun setCancelButtonText(resId: Int) {
        val text = context.getString(resId)
        setCancelButtonText(text)
    }

    fun setCancelButtonText(text: CharSequence?) {
        cancelButton!!.text = text
    }

    fun setOnCancelButtonClickListener(listener: View.OnClickListener?) {
        this.cancelButtonClickListener = listener
    }


    /**
     * Because this is a fun interface, a Kotlin lambda can be passed wherever a listener is
     * expected.
     */
    fun interface OnItemClickListener {
        fun onItemClick(id: Int)
    }

    /**
     * The dialog is created when the Builder is constructed, so every setter applies at once and
     * build returns that same instance on each call.
     */
    class Builder(context: Context) {
        private val dialog = BSheetDialog(context)

        fun setCancelable(flag: Boolean): Builder {
            dialog.setCancelable(flag)
            return this
        }

        fun addItem(id: Int, nameResId: Int): Builder {
            dialog.addItem(id, nameResId)
            return this
        }

        fun addItem(id: Int, name: CharSequence?): Builder {
            dialog.addItem(id, name)
            return this
        }

        fun addItem(id: Int, nameResId: Int, @ColorRes textColor: Int): Builder {
            dialog.addItem(id, nameResId, textColor)
            return this
        }

        fun addItem(id: Int, name: CharSequence?, @ColorRes textColor: Int): Builder {
            dialog.addItem(id, name, textColor)
            return this
        }

        /**
         * Adds a row showing [text], reported with item id 0.
         */
        fun addText(text: String?): Builder {
            // Clicks on this row report 0, the same value as any other row added with id 0.
            dialog.addItem(0, text)
            return this
        }

        /**
         * Adds a row per chat-up entry, showing its content and reported with its gift id.
         */
        fun addChatUpGift(list: ChatUpList): Builder {
            // An empty data list adds no rows.
            list.data.forEach { dialog.addItem(it.giftId, it.content) }
            return this
        }

        fun setOnItemClickListener(listener: OnItemClickListener): Builder {
            dialog.setOnItemClickListener(listener)
            return this
        }

        fun setHint(resId: Int): Builder {
            dialog.setHint(resId)
            return this
        }

        fun setHint(hint: CharSequence): Builder {
            dialog.setHint(hint)
            return this
        }

        fun setCancelButtonText(resId: Int): Builder {
            dialog.setCancelButtonText(resId)
            return this
        }

        fun setCancelButtonText(text: CharSequence?): Builder {
            dialog.setCancelButtonText(text)
            return this
        }

        fun setOnCancelButtonClickListener(listener: View.OnClickListener?): Builder {
            dialog.setOnCancelButtonClickListener(listener)
            return this
        }

        fun build(): BSheetDialog {
            return dialog
        }
    }
}
