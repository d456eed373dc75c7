package com.solrorel.vshow.widgets

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Loading overlay, one per activity: a spinner with an optional text over the screen, which blocks
 * touches and the back key until it is dismissed.
 */
object PopLoading {
    private val dialogs = WeakHashMap<Activity, WeakReference<Dialog>>()

    fun show(context: Context?) {
        show(context, 0)
    }

    /**
     * Shows the overlay of the context's activity, or updates its text when already shown. A
     * textRes of 0 shows no text.
     */
    fun show(context: Context?, @StringRes textRes: Int) {
        val activity = findActivity(context) ?: return
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        val dialog = dialogs[activity]?.get() ?: createDialog(activity).also { dialogs[activity] = WeakReference(it) }
        val textView = dialog.findViewById<TextView>(android.R.id.message)
        if (textRes != 0) {
            textView.setText(textRes)
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * Dismisses the overlay of the context's activity, if one is shown.
     */
    fun dismiss(context: Context?) {
        val activity = findActivity(context) ?: return
        dialogs.remove(activity)?.get()?.let { close(activity, it) }
    }

    /**
     * Dismisses every overlay still shown.
     */
    fun dismiss() {
        val all = HashMap(dialogs)
        dialogs.clear()
        all.forEach { (activity, ref) -> ref.get()?.let { close(activity, it) } }
    }

    private fun close(activity: Activity, dialog: Dialog) {
        // A destroyed activity has already dropped its window, dialog included.
        if (dialog.isShowing && !activity.isDestroyed) {
            dialog.dismiss()
        }
    }

    private fun findActivity(context: Context?): Activity? {
        var ctx = context
        while (ctx is ContextWrapper) {
            if (ctx is Activity) {
                return ctx
            }
            ctx = ctx.baseContext
        }
        return null
    }

    private fun createDialog(activity: Activity): Dialog {
        val density = activity.resources.displayMetrics.density
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            minimumWidth = (96 * density).toInt()
            minimumHeight = (96 * density).toInt()
            val padding = (16 * density).toInt()
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                setColor(0xCC000000.toInt())
                cornerRadius = 8 * density
            }
        }
        box.addView(ProgressBar(activity), LinearLayout.LayoutParams((40 * density).toInt(), (40 * density).toInt()))
        box.addView(TextView(activity).apply {
            id = android.R.id.message
            setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            gravity = Gravity.CENTER
            setPadding(0, (10 * density).toInt(), 0, 0)
            visibility = View.GONE
        })
        return Dialog(activity).apply {
            requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
            setContentView(box)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            window?.setBackgroundDrawable(ColorDrawable(0))
            window?.setDimAmount(0f)
        }
    }
}
