/*
 * Switches a dynamic's text between the original and a translation. It keeps the fold state and
 * the button label in step with the is_translate flag.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View
import com.solrorel.vshow.R
import com.solrorel.vshow.util.TranslateUtil

class TranslateClick(private val holder: DynamicViewHolder) : (View) -> Unit {
    override fun invoke(itemView: View) {

        if (!holder.dynamic.is_translate) {
            val dynamic = holder.dynamic
            TranslateUtil.translate(holder.dynamic.content) {
                // The holder may be bound to another dynamic before the translation arrives, and
                // the captured reference drops such stale results.
                if (holder.dynamic !== dynamic) return@translate
                if (!it.isNullOrEmpty())
                    holder.content.setOriginalText(it)
                if (!holder.dynamic.is_unfold && holder.activity !is DynamicDetailActivity) holder.content.close() else holder.content.open()
            }
            // The flag is set at once, before the callback runs, so the label below already reads
            // as translated.
            holder.dynamic.is_translate = true;
        } else {
            holder.content.setOriginalText(holder.dynamic.content)

            holder.dynamic.is_translate = false
            if (!holder.dynamic.is_unfold && holder.activity !is DynamicDetailActivity) holder.content.close() else holder.content.open()
        }
        holder.itemDynamicTranslate.text =
                holder.activity.getString(if (holder.dynamic.is_translate) R.string.original_text else R.string.translate)
    }
}
