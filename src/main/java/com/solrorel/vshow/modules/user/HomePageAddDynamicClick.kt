/*
 * Handles the homepage's add-dynamic click: after UserHelper.checkIdentity answers true, it sets
 * needRefresh and starts AddDynamicActivity; a false answer does nothing.
 */
package com.solrorel.vshow.modules.user

import android.content.Intent
import android.view.View
import com.solrorel.vshow.modules.dynamic.AddDynamicActivity

internal class HomePageAddDynamicClick(private val activity: HomePageActivity) :
    (View) -> Unit {
    override fun invoke(it: View) {
        // Both steps run inside the callback, so nothing starts until the identity check has
        // answered.
        UserHelper.checkIdentity(activity) { flag ->
            if (flag) {
                // needRefresh is set before launching, unlike the tag editor, which clears it.
                activity.needRefresh = true
                val intent = Intent(activity, AddDynamicActivity::class.java)
                activity.startActivity(intent)
            }
        }
    }
}
