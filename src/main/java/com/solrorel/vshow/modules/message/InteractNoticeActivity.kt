/*
 * Shows interaction notices by configuring the fragment in interactFrag with the stored uid and
 * the type "interactive". An extra app-bar button, built in code, clears that fragment's history
 * when clicked. The button gets the press effect in onCreate and loses it in onDestroy, so
 * onDestroy depends on onCreate having assigned it.
 */
package com.solrorel.vshow.modules.message

import android.os.Bundle
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.DynamicInteractFragment
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil

class InteractNoticeActivity : AppBarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_interact)

        // The 40x44 dp size minus the padding (12 left, 8 right, 12 top and bottom) leaves the
        // icon a 20x20 dp area.
        moreButton = ImageView(this)
        moreButton.layoutParams = ConstraintLayout.LayoutParams(ScreenUtil.dp2px(40), ScreenUtil.dp2px(44))
        moreButton.setPadding(ScreenUtil.dp2px(12), ScreenUtil.dp2px(12), ScreenUtil.dp2px(8), ScreenUtil.dp2px(12))
        moreButton.setImageResource(R.drawable.my_back_more)
        // The fragment is looked up and cast to DynamicInteractFragment on every click, so the
        // fragment in interactFrag must be of that type.
        moreButton.onClick {
            // 清除历史记录
            (supportFragmentManager.findFragmentById(R.id.interactFrag) as DynamicInteractFragment).clearHistory()
        }
        setExtraButtonLayout(moreButton)
        title = getString(R.string.interaction)

        val arguments = Bundle().apply {
            // uid, type
            putInt("uid", PreferencesManager.uid)
            putString("type", "interactive")
        }
        val fragment = supportFragmentManager.findFragmentById(R.id.interactFrag)
        // The !! requires the layout to contain a fragment with id interactFrag; its arguments are
        // set after setContentView has created it.
        fragment!!.arguments = arguments

        PressEffectUtil.addPressEffect(moreButton)
    }

    override fun onDestroy() {
        PressEffectUtil.removePressEffect(moreButton)
        super.onDestroy()
    }

    /**
     * This field is lateinit because it is assigned in onCreate and read again in onDestroy.
     */
    private lateinit var moreButton: ImageView
}
