/*
 * Shows a consent prompt that cannot be cancelled. Its text joins the app name with the user
 * agreement, privacy agreement and authority description titles, each in 《》 brackets, and it
 * offers agree and disagree buttons. showWithCallback stores the agree callback and shows the
 * prompt. Agreeing opens an InfoSafeDialog with that callback through showByNet and closes this
 * prompt, while disagreeing closes it and logs out any signed-in user. Press effects are added
 * once when the dialog is built and removed on every dismiss.
 */
package com.solrorel.vshow.widgets

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog

import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil

class UserTipsDialog(context: Context) : AppCompatDialog(context, 0) {

    /**
     * The default is a no-op, so agreeing without showWithCallback hands an empty callback to
     * InfoSafeDialog.
     */
    private var onAgreeListener: () -> Unit = {}
    private val titleView: TextView
    private val contentView: TextView

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        // A 20dp horizontal padding on the decor view keeps the full-width window away from the
        // screen edges.
        val padding = ScreenUtil.dp2px(20f)
        window!!.decorView.setPadding(padding, 0, padding, 0)
        window!!.setDimAmount(0.3f)
        setContentView(R.layout.dialog_user_tips)
        // Because the dialog is not cancelable, the back key and taps outside do not close it;
        // only the two buttons do.
        setCancelable(false)
        titleView = findViewById(R.id.title)!!
        contentView = findViewById(R.id.content_black)!!
        // The prompt is built from string resources joined by fixed characters: the 《》 brackets
        // around each title, "、" between the first two titles, and the "and" string before the
        // last.
        contentView.text = context.getString(R.string.app_name) +
                context.getString(R.string.reminder_prefix) +
                "《" + context.getString(R.string.user_agreement) + "》" +
                "、" +
                "《" + context.getString(R.string.privacy_agreement) + "》" +
                context.getString(R.string.and) +
                "《" + context.getString(R.string.authority_description) + "》" +
                context.getString(R.string.reminder_suffix)
        findViewById<TextView>(R.id.iDisagree)!!.setOnClickListener {
            dismiss()
            // Logout happens only when a uid above zero is stored, and it requires the context to
            // be an Activity.
            if (PreferencesManager.uid > 0) {
                UserHelper.logout(context as Activity)
            }
        }
        findViewById<TextView>(R.id.iAgree)!!.setOnClickListener {
            // onAgreeListener is read when the button is tapped, so the callback set by
            // showWithCallback is the one passed on.
            InfoSafeDialog(context).showByNet(onAgreeListener)
            dismiss()
        }
        val views = arrayOf<View>(findViewById<TextView>(R.id.iAgree)!!, findViewById<TextView>(R.id.iDisagree)!!)
        PressEffectUtil.addPressEffect(views)
    }

    override fun dismiss() {
        // The press effects are removed before super.dismiss closes the window.
        val views = arrayOf<View>(findViewById<TextView>(R.id.iAgree)!!, findViewById<TextView>(R.id.iDisagree)!!)
        PressEffectUtil.removePressEffect(views)
        super.dismiss()
    }

    fun showWithCallback(listener: () -> Unit) {
        this.onAgreeListener = listener
        show()
    }
}
