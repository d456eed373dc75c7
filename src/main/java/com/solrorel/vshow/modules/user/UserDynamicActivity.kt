/*
 * Hosts a dynamics list fragment declared in the layout and passes it the uid to show. An add
 * button opening AddDynamicActivity appears only on the signed-in user's own list. setActTitle
 * keeps a count and shows it in the title.
 */
package com.solrorel.vshow.modules.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.modules.dynamic.AddDynamicActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.util.MediaUtil
import com.solrorel.vshow.util.PressEffectUtil

class UserDynamicActivity : AppBarActivity() {

    /**
     * Last count given to setActTitle. It can be read from outside but is set only there.
     */
    var dynamicCount: Int = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dynamic)
        // The add button shows only when the "uid" extra, or the signed-in uid if absent, equals
        // the signed-in uid. The fragment falls back to the signed-in uid instead of 0.
        val uid = intent.getIntExtra("uid", PreferencesManager.uid)
        val bundle = Bundle()
        bundle.putInt("uid", intent.getIntExtra("uid", PreferencesManager.uid))
        // Arguments are set on the fragment that setContentView already inflated from the layout.
        // The !! throws if no fragment has the dynamicFrag id.
        supportFragmentManager.findFragmentById(R.id.dynamicFrag)!!.setArguments(bundle)
        findViewById<ImageView>(R.id.DynamicAdd).setVisibility(if (uid != PreferencesManager.uid) View.GONE else View.VISIBLE)
        findViewById<ImageView>(R.id.DynamicAdd).onClick {
            startActivity(Intent(this@UserDynamicActivity, AddDynamicActivity::class.java))
        }
        PressEffectUtil.addPressEffect(findViewById(R.id.DynamicAdd) )
    }

    fun setActTitle(count: Int) {
        dynamicCount = count
        setTitle(getString(R.string._dynamic, count))
    }

    /**
     * Stops the shared MediaUtil player when the screen pauses, so playback does not go on after
     * leaving.
     */
    override fun onPause() {
        super.onPause()
        if (MediaUtil.getInstance().player.isPlaying) {
            MediaUtil.getInstance().stop()
        }
    }

    /**
     * Removes the press effect that onCreate added to the add button.
     */
    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(findViewById(R.id.DynamicAdd) )
    }
}
