/*
 * Shows a non-cancelable consent dialog whose title and HTML body come from the "user/info-safe"
 * request, with links to the service agreement, the privacy agreement and the privacy settings
 * screen. The caller passes a callback to showByNet. The dialog is shown only when the request
 * succeeds and returns a "data" object; otherwise the callback runs at once and nothing is shown.
 * Agreeing stores the consent flag in preferences, runs the callback and closes the dialog.
 * Disagreeing hands the same callback to UserTipsDialog and closes. Press effects attached in the
 * constructor are removed again in dismiss.
 */
package com.solrorel.vshow.widgets

import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.pub.WebViewActivity
import com.solrorel.vshow.modules.user.PrivacySettingsActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import org.json.JSONObject

class InfoSafeDialog(context: Context) : AppCompatDialog(context, 0) {

    private val titleView: TextView
    private val contentView: TextView

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        // The dialog spans the full width minus 20dp of decor padding on each side, with a light
        // 0.3 dim behind it.
        window!!.apply {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            val margin = ScreenUtil.dp2px(20f)
            decorView.setPadding(margin, 0, margin, 0)
            setDimAmount(0.3f)
        }
        setContentView(R.layout.dialog_info_safe)
        // Back and outside taps do nothing, so only iAgree or iDisagree close the dialog.
        setCancelable(false)

        titleView = findViewById<TextView>(R.id.title)!!
        contentView = findViewById<TextView>(R.id.content)!!
        findViewById<TextView>(R.id.userAgreementButton)!!.text = "《${context.getString(R.string.user_agreement)}》"
        findViewById<TextView>(R.id.userAgreementButton)!!.setOnClickListener {
            WebViewActivity.loadUrl(context, "user/agreement?type=service", context.getString(R.string.user_agreement))
        }
        findViewById<TextView>(R.id.privacyAgreementButton)!!.text = "《${context.getString(R.string.privacy_agreement)}》"
        findViewById<TextView>(R.id.privacyAgreementButton)!!.setOnClickListener {
            WebViewActivity.loadUrl(context, "user/agreement?type=privacy", context.getString(R.string.privacy_agreement))
        }
        findViewById<TextView>(R.id.promiseButton)!!.text = "《${context.getString(R.string.authority_description)}》"
        findViewById<TextView>(R.id.promiseButton)!!.setOnClickListener {
            context.startActivity(Intent(context, PrivacySettingsActivity::class.java).putExtra("from", "dialog"))
        }

        // Only this path writes the consent flag. The disagree path and the fallback in getContent
        // both leave it unset.
        findViewById<TextView>(R.id.iAgree)!!.setOnClickListener {
            PreferencesManager.editConfig()
                .setShowInfoSafe(true)
                .apply()
            onAgreeListener()
            dismiss()
        }

        findViewById<TextView>(R.id.iDisagree)!!.setOnClickListener {
            // The lambda reads onAgreeListener at click time, so it passes on the callback set by
            // showByNet rather than the empty default.
            UserTipsDialog(context).showWithCallback(onAgreeListener)
            dismiss()
        }

        PressEffectUtil.addPressEffect(
            findViewById<TextView>(R.id.userAgreementButton)!!,
            findViewById<TextView>(R.id.privacyAgreementButton)!!,
            findViewById<TextView>(R.id.promiseButton)!!,
            findViewById<TextView>(R.id.iAgree)!!,
            findViewById<TextView>(R.id.iDisagree)!!
        )
    }

    /**
     * This is declared after init, but the click handlers read it only when clicked. The empty
     * default stays in place until showByNet replaces it.
     */
    private var onAgreeListener: () -> Unit = {}

    /**
     * Removes the press effects that init added to the same five views before the dialog closes.
     */
    override fun dismiss() {
        PressEffectUtil.removePressEffect(
            findViewById<TextView>(R.id.userAgreementButton)!!,
            findViewById<TextView>(R.id.privacyAgreementButton)!!,
            findViewById<TextView>(R.id.promiseButton)!!,
            findViewById<TextView>(R.id.iAgree)!!,
            findViewById<TextView>(R.id.iDisagree)!!
        )

        super.dismiss()
    }

    fun showByNet(listener: () -> Unit) {
        this.onAgreeListener = listener
        getContent()
    }

    private fun getContent() {
        post(this, "user/info-safe")
            .start {
                // Success needs both NO_ERROR and a non-null "data" object. Missing "title" or
                // "content" keys become empty strings through optString.
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    val data = JSONObject(it.value).optJSONObject("data")
                    if (data != null) {
                        val title = data.optString("title")
                        val content = data.optString("content")
                        titleView.text = title
                        contentView.text = Html.fromHtml(content)
                        // The return skips the fallback below, so the callback waits for the
                        // user's choice in the dialog.
                        show()
                        return@start
                    }
                }
                // Reached on a request error or a missing "data" object. The callback runs with
                // the dialog never shown and the consent flag not saved.
                onAgreeListener()
            }
    }
}
