/*
 * Lets the user pick a gender during registration and passes the choice on to PerfectInfoActivity.
 * Two row layouts and two check boxes each set the same state: one box checked, the other cleared,
 * and the matching portrait shown as selected. The Next button reads only the man check box. The
 * press effect added at creation is removed in onDestroy.
 */
package com.solrorel.vshow.modules.beforelogin

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.modules.user.PerfectInfoActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.widgets.SelectDialog
import kotlinx.android.synthetic.main.activity_select_gender.*

/**
 * description：选择性别Activity
 */

class SelectGenderActivity : AppBarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_gender)

        // The row handlers and the check box handlers below come in identical pairs, so tapping
        // anywhere on a row gives the same state as tapping its box.
        findViewById<LinearLayout>(R.id.selectGenderManLayout).onClick {
            selectGenderManImage.setImageResource(R.drawable.boy_photo_select)
            selectGenderWomanImage.setImageResource(R.drawable.girl_photo_nomal)
            selectGenderManCheck.isChecked = true
            selectGenderWomenCheck.isChecked = false
        }

        findViewById<LinearLayout>(R.id.selectGenderWomanLayout).onClick {
            selectGenderManImage.setImageResource(R.drawable.boy_photo_normal)
            selectGenderWomanImage.setImageResource(R.drawable.girl_photo_select)
            selectGenderManCheck.isChecked = false
            selectGenderWomenCheck.isChecked = true
        }

        // A CheckBox toggles itself when clicked, so tapping an already checked box would clear
        // it. Setting isChecked to true again keeps one gender selected.
        findViewById<CheckBox>(R.id.selectGenderManCheck).onClick {
            selectGenderManImage.setImageResource(R.drawable.boy_photo_select)
            selectGenderWomanImage.setImageResource(R.drawable.girl_photo_nomal)
            selectGenderManCheck.isChecked = true
            selectGenderWomenCheck.isChecked = false
        }

        findViewById<CheckBox>(R.id.selectGenderWomenCheck).onClick{
            selectGenderManImage.setImageResource(R.drawable.boy_photo_normal)
            selectGenderWomanImage.setImageResource(R.drawable.girl_photo_select)
            selectGenderManCheck.isChecked = false
            selectGenderWomenCheck.isChecked = true
        }
        findViewById<TextView>(R.id.selectGenderNext).onClick{
            // Gender is 1 only when the man box is checked. In every other case it is 2, including
            // when neither box was ever tapped.
            val gender = if (selectGenderManCheck.isChecked) {
                1
            } else {
                2
            }
            ChannelLibrary.trackingEvent("选择性别(${if (gender == 1) "男" else "女"})")
            // The chosen value goes to the next screen as the "gender" extra. This screen stays on
            // the back stack.
            startActivity(Intent(this, PerfectInfoActivity::class.java).putExtra("gender", gender))
        }
        PressEffectUtil.addPressEffect(selectGenderNext)
    }

    override fun onBackPressed() {
        // Back never closes this screen by itself. Only dialog position 1 leaves registration:
        // the logout opens LoginActivity and finishes the rest, this screen among them, once it
        // has run (finishing this screen first would cancel the logout with it).
        SelectDialog.Builder(this).setMessage(R.string.register_continue_dialog_message).setListener { position, tag ->
            if (position == 1) {
                UserHelper.logout(this@SelectGenderActivity)
            }
        }.build().show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This matches the addPressEffect call in onCreate, so the effect is not kept on the view
        // after the screen is destroyed.
        PressEffectUtil.removePressEffect(selectGenderNext)
    }
}
