/*
 * Announces date and follow changes to in-app receivers through LocalBroadcastManager, so these
 * broadcasts stay inside the app process. Every sender uses the same intent action and puts the
 * target id under "id". Receivers must therefore read the "action" extra to tell an added date, an
 * updated date and a follow change apart.
 */
package com.solrorel.vshow.modules.party

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

object DateManager {

    const val ACTION_ADD = "addDate"
    const val ACTION_UPDATE = "updateDate"
    const val ACTION_DELETE = "delete"
    const val ACTION_FOLLOW = "followUser"


    /**
     * 用户关注
     */
    fun followUser(context: Context, uid: String, isFollow: Int) {
        val intent = Intent("com.solrorel.vshow.action.updateDate")
        intent.putExtra("id", uid)
        intent.putExtra("action", ACTION_FOLLOW)
        // isFollow is attached only to follow events, and receivers read it as an Int.
        intent.putExtra("isFollow", isFollow)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * 添加约会
     */
    fun addDynamic(context: Context, dynamicId: String) {
        val intent = Intent("com.solrorel.vshow.action.updateDate")
        intent.putExtra("id", dynamicId)
        intent.putExtra("action", ACTION_ADD)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * 更新约会
     */
    fun updateDynamic(context: Context, dynamicId: String) {
        val intent = Intent("com.solrorel.vshow.action.updateDate")
        intent.putExtra("id", dynamicId)
        intent.putExtra("action", ACTION_UPDATE)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

}
