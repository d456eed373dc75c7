package com.solrorel.vshow.base

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.solrorel.vshow.util.ScreenUtil

/**
 * Sets the view's click listener.
 */
infix fun View.onClick(listener: (View) -> Unit) = setOnClickListener(listener)

@JvmName("onClickOf")
fun onClick(view: View, listener: (View) -> Unit) = view.onClick(listener)

/**
 * Lays the dialog's window out for its style: a normal dialog is centred, most of the screen
 * wide; a bottom dialog spans the width at the bottom.
 */
fun Dialog.setWindowAttributes(style: DialogStyle) {
    val window = window ?: return
    val attributes = window.attributes
    when (style) {
        DialogStyle.STYLE_NORMAL_DIALOG -> {
            attributes.width = ScreenUtil.screenWidth * 4 / 5
            attributes.gravity = Gravity.CENTER
        }
        DialogStyle.STYLE_BOTTOM_DIALOG -> {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.gravity = Gravity.BOTTOM
        }
    }
    attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
    window.attributes = attributes
}

@JvmName("setWindowAttributesOf")
fun setWindowAttributes(dialog: Dialog, style: DialogStyle) = dialog.setWindowAttributes(style)
