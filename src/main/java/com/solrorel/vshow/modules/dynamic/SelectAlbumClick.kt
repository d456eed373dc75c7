/*
 * Click handler that hides the soft keyboard for the content field, opens album selection, hides
 * psFragment when one exists, and sets photoImg as the photo button's left icon.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.solrorel.vshow.R

class SelectAlbumClick(private val activity: AddDynamicActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val input = activity.findViewById<EditText>(R.id.addDynamicContent)
        // HIDE_NOT_ALWAYS leaves the keyboard showing if it was opened with SHOW_FORCED.
        inputMethodManager.hideSoftInputFromWindow(input.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        activity.selAlbum()
        var mPS = activity.psFragment
        mPS?.let {
            activity.supportFragmentManager.beginTransaction().hide(it).commit()
        }
        activity.findViewById<TextView>(R.id.addDynamicPhoto).setCompoundDrawables(activity.photoImg, null, null, null)
    }


}
