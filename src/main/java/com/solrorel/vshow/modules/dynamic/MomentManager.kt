/*
 * Announces added, updated and deleted moments through in-process local broadcasts, each carrying
 * the moment id under the "id" extra. The three senders build the same kind of intent and differ
 * only in the tag they attach.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

object MomentManager {
    // Broadcast action shared by all moment changes; the "action" extra tells them apart
    private const val BROADCAST_ACTION = "com.solrorel.vshow.action.updateMoment"
    /**
     * Public so receivers can compare the "action" extra against these values.
     */
    const val ACTION_ADD = "addMoment"
    const val ACTION_DELETE = "delete"
    const val ACTION_UPDATE = "updateMoment"

    fun addMoment(context: Context, dynamicId: String) {
        val intent = Intent(BROADCAST_ACTION)
        intent.putExtra("id", dynamicId)
        intent.putExtra("action", ACTION_ADD)
        // Reaches only receivers registered through LocalBroadcastManager in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun updateMoment(context: Context, dynamicId: String) {
        val intent = Intent(BROADCAST_ACTION)
        intent.putExtra("id", dynamicId)
        intent.putExtra("action", ACTION_UPDATE)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun deleteMoment(context: Context, dynamicId: String) {
        val intent = Intent(BROADCAST_ACTION)
        intent.putExtra("id", dynamicId)
        intent.putExtra("action", ACTION_DELETE)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
