package com.solrorel.vshow.util

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import androidx.core.content.ContextCompat

/**
 * Text with image tags: a tag is a drawable's name in square brackets, e.g. "[ic_vip]".
 */
object SpannableStringUtil {

    private val tagPattern = Regex("\\[([a-z][a-z0-9_]*)]")

    /**
     * [text] with each tag that names one of the app's drawables drawn as that drawable, at
     * [scale] times its own size and aligned to the line by [align] (a DynamicDrawableSpan
     * alignment). The text keeps every character, so offsets into [text] stay valid for more
     * spans; other tags stay as they are.
     */
    fun makeSpannableStringTags(context: Context, text: String?, scale: Float, align: Int): SpannableString {
        val spannable = SpannableString(text ?: "")
        for (match in tagPattern.findAll(spannable)) {
            val resId = context.resources.getIdentifier(match.groupValues[1], "drawable", context.packageName)
            if (resId == 0) {
                continue
            }
            val drawable = ContextCompat.getDrawable(context, resId) ?: continue
            drawable.setBounds(0, 0, (drawable.intrinsicWidth * scale).toInt(), (drawable.intrinsicHeight * scale).toInt())
            spannable.setSpan(ImageSpan(drawable, align), match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }
}
