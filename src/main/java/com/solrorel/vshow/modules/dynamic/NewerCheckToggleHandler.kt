/*
 * Flips a row's checkbox on click, so NewerCheckChangeListener does the list bookkeeping.
 */
package com.solrorel.vshow.modules.dynamic

import android.view.View

internal class NewerCheckToggleHandler(private val holder: SquareActivity.NewerViewHolder
) : (View)->Unit {

    override fun invoke(it: View) {
        holder.checkBox.isChecked = !holder.checkBox.isChecked
    }

}
