/*
 * Hosts the search screen: a text field with back and search buttons, placed just below the status
 * bar. The search button and the keyboard's search action both send the trimmed text through
 * search(). search() hides the keyboard and passes the keyword to the fragment in the result
 * container. SearchHistoryAdapter also calls search() when a history entry is tapped. Press
 * effects are added in onCreate and removed in onDestroy on the same two views.
 */
package com.solrorel.vshow.modules.search

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : RootActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // Pushes the top line down by the status bar height; the cast requires the view to sit in
        // a ConstraintLayout.
        topLine.layoutParams.let {
            (it as ConstraintLayout.LayoutParams).apply {
                topMargin = ScreenUtil.statusBarHeight
            }
        }
        backBtn.onClick { supportFinishAfterTransition() }
        searchButton.onClick { search(et_content.text.toString().trim()) }
        // Returning true consumes only the search action, and every other IME action falls through
        // to default handling.
        et_content.setOnEditorActionListener { _, i, _ ->
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                search(et_content.text.toString().trim())
                return@setOnEditorActionListener true
            } else
                return@setOnEditorActionListener false
        }
        // Focus, cursor and soft keyboard are requested one second after onCreate, from the
        // field's own message queue.
        et_content.postDelayed(Runnable {
            et_content.isFocusable = true
            et_content.isFocusableInTouchMode = true
            et_content.requestFocus()
            et_content.setSelection(0)
            val imm = et_content.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(et_content, 0)
        }, 1000)

        //添加点击效果
        PressEffectUtil.addPressEffect(backBtn, searchButton)
    }

    override fun onDestroy() {
        super.onDestroy()
        //移除点击效果
        PressEffectUtil.removePressEffect(backBtn, searchButton)
    }

    fun search(content: String) {
        // Writes the keyword back into the field so a history entry tapped from the list also
        // shows there, with the cursor at its end.
        et_content.setText(content)
        et_content.setSelection(content.length)
        et_content.clearFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(et_content.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        // If the container holds no fragment or a fragment of another type, the keyword is only
        // shown in the field and nothing is searched.
        if (supportFragmentManager.findFragmentById(R.id.searchResult) is SearchResultFragment)
            (supportFragmentManager.findFragmentById(R.id.searchResult) as SearchResultFragment).setKeyWords(content)
    }

    fun showKeyBoard(){
        et_content.isFocusable = true
        et_content.isFocusableInTouchMode = true
        et_content.requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }
}
