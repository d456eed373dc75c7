/*
 * Shows a moment review screen whose nickname and story text come from the server. onCreate sets
 * up the layout, title and next button and then starts the request. The next button moves on to
 * SelectMomentRateActivity. A press effect is added to that button in onCreate and removed from it
 * in onDestroy.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.PressEffectUtil
import org.json.JSONObject

class AddMomentReViewActivity : AppBarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moment_review)
        setTitle(getString(R.string.moment_title))
        val nextButton = findViewById<TextView>(R.id.nextButton)
        nextButton.onClick {
            val intent = Intent(this, SelectMomentRateActivity::class.java)
            startActivity(intent)
            // Finishing here means Back from the next screen does not return to this review.
            finishAfterTransition()
        }
        getDataFromServer()
        PressEffectUtil.addPressEffect(findViewById(R.id.nextButton))
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(findViewById(R.id.nextButton))
    }

    private fun getDataFromServer() {
        // The infos parameter lists the two fields read back below, nickname and
        // love_story_letter.
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("love_story_letter", "nickname"))
            .start {
                // On any error code the two views keep whatever the layout gave them.
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    val json = JSONObject(it.value)
                    val reviewNickname = findViewById<TextView>(R.id.reviewNickname)
                    val reviewContent = findViewById<TextView>(R.id.reviewContent)
                    // optString gives an empty string for a missing key, so a partial reply never
                    // throws here.
                    reviewNickname.text = json.optString("nickname")
                    reviewContent.text =
                        HtmlCompat.fromHtml(json.optString("love_story_letter"), HtmlCompat.FROM_HTML_MODE_LEGACY)
                }
            }
    }
}
