/*
 * Lists the app's permission categories, and tapping any entry opens the permission management
 * screen through JumpPermissionManagement. When started with the "from" extra "dialog", it uses
 * another title and hides all seven entries. A recreated instance restarts the app at
 * SplashActivity.
 */
package com.solrorel.vshow.modules.user

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.modules.beforelogin.SplashActivity
import com.solrorel.vshow.util.JumpPermissionManagement

class PrivacySettingsActivity : AppBarActivity() {

    /**
     * One listener is shared by all seven entries, so it does the same thing no matter which entry
     * was tapped.
     */
    private val onClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            JumpPermissionManagement.start(this@PrivacySettingsActivity, false)
        }
    }

    /**
     * Stays empty when the "from" extra is absent, which gives the normal settings layout.
     */
    private var from: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null saved state means the system recreated this screen. It starts SplashActivity
        // in a cleared task and finishes every other activity, yet the rest of onCreate still
        // runs.
        if (savedInstanceState != null) {
            val intent = Intent(this, SplashActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            ActivityList.finishAllActivitiesWithOut(SplashActivity::class.java)
        }
        if (intent != null && intent.getStringExtra("from") != null) {
            from = intent.getStringExtra("from") as String
        }
        setContentView(R.layout.activity_privacy_settings)
        setTitle(getString(R.string.privacy_settings))
        // Entries are hidden only in the dialog mode. Click listeners are attached below in both
        // modes.
        if ("dialog" == from) {
            setTitle(getString(R.string.authority_description))
            findViewById<View>(R.id.phoneTitleSettings).visibility = View.GONE
            findViewById<View>(R.id.smsTitleSettings).visibility = View.GONE
            findViewById<View>(R.id.locationTitleSettings).visibility = View.GONE
            findViewById<View>(R.id.cameraTitleSettings).visibility = View.GONE
            findViewById<View>(R.id.microphoneTitleSettings).visibility = View.GONE
            findViewById<View>(R.id.storageTitleSettings).visibility = View.GONE
            findViewById<View>(R.id.floatTitleSettings).visibility = View.GONE
        }
        findViewById<View>(R.id.phoneTitleSettings).setOnClickListener(onClickListener)
        findViewById<View>(R.id.smsTitleSettings).setOnClickListener(onClickListener)
        findViewById<View>(R.id.locationTitleSettings).setOnClickListener(onClickListener)
        findViewById<View>(R.id.cameraTitleSettings).setOnClickListener(onClickListener)
        findViewById<View>(R.id.microphoneTitleSettings).setOnClickListener(onClickListener)
        findViewById<View>(R.id.storageTitleSettings).setOnClickListener(onClickListener)
        findViewById<View>(R.id.floatTitleSettings).setOnClickListener(onClickListener)
    }
}
