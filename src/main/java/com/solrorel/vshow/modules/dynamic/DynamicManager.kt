/*
 * Sends in-app local broadcasts that tell dynamic lists to react after a user is followed or a
 * dynamic is added, updated or deleted. All four methods use the same intent action string. They
 * differ only in the "action" extra, which holds one of the ACTION_ constants, and in what "id"
 * holds. Receivers must therefore read "action" to decide what to do. LocalBroadcastManager
 * delivers these intents only inside the app's own process.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

object DynamicManager {

    /**
     * 动态列表的广播动作:更新
     */
    const val ACTION_UPDATE: String = "updateDynamic"

    /**
     * 动态列表的广播动作:添加
     */
    const val ACTION_ADD: String = "addDynamic"

    /**
     * 动态列表的广播动作:删除
     */
    const val ACTION_DELETE: String = "delete"

    /**
     * 动态列表的广播动作:关注
     */
    const val ACTION_FOLLOW: String = "followUser"

    /**
     * 关注用户
     * @param context 上下文
     * @param uid  用户Id
     * @param isFollow 是否关注
     */
    fun followUser(context: Context, uid: String, isFollow: Int) {
        // Here "id" carries a user id, not a dynamic id as in the other methods.
        val i = Intent("com.solrorel.vshow.action.updateDynamic")
        i.putExtra("id", uid)
        i.putExtra("action", ACTION_FOLLOW)
        // isFollow is sent as an Int, so receivers must read it as an int extra.
        i.putExtra("isFollow", isFollow)
        LocalBroadcastManager.getInstance(context).sendBroadcast(i)
    }

    /**
     * 添加动态之后，通知刷新列表
     */
    fun addDynamic(context: Context, dynamicId: String) {
        val i = Intent("com.solrorel.vshow.action.updateDynamic")
        i.putExtra("id", dynamicId)
        i.putExtra("action", ACTION_ADD)
        LocalBroadcastManager.getInstance(context).sendBroadcast(i)
    }

    /**
     * 单条动态更新之后，通知刷新列表
     */
    fun updateDynamic(context: Context, dynamicId: String) {
        val i = Intent("com.solrorel.vshow.action.updateDynamic")
        i.putExtra("id", dynamicId)
        i.putExtra("action", ACTION_UPDATE)
        LocalBroadcastManager.getInstance(context).sendBroadcast(i)
    }

    /**
     * 单条动态删除之后，通知刷新列表
     */
    fun deleteDynamic(context: Context, dynamicId: String) {
        val i = Intent("com.solrorel.vshow.action.updateDynamic")
        i.putExtra("id", dynamicId)
        i.putExtra("action", ACTION_DELETE)
        LocalBroadcastManager.getInstance(context).sendBroadcast(i)
    }
}
