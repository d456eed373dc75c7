/*
 * Opens the author's home page from a dynamic, unless the current screen is a home page or was
 * opened from one, which keeps those pages from stacking. Audio and the list's playing video stop
 * first. A local broadcast receiver then restarts playback when the home page reports back.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solrorel.vshow.modules.user.HomePageActivity

class HomePageClick(private val holder: DynamicViewHolder) : (View) -> Unit {
    override fun invoke(itemView: View) {
        // 当前页面不是 homepage, 跳转
        if (holder.activity !is HomePageActivity && "homePage" != holder.activity.intent.getStringExtra("from")) {
            holder.stopPlayAudio()
            PlayingViewHolderRecorder.dynamicListPlayingViewHolder?.stopPlayVideo()
            holder.activity.startActivityForResult(
                    Intent(
                            holder.activity,
                            HomePageActivity::class.java
                    ).putExtra("uid", holder.dynamic.created_by_user.uid),
                    26
            )
            // A new receiver is registered on each click and removed inside its own onReceive, so
            // each one reacts to the first matching broadcast only.
            LocalBroadcastManager.getInstance(holder.activity)
                    .registerReceiver(object : BroadcastReceiver() {
                        override fun onReceive(context: Context, intent: Intent) {
                            LocalBroadcastManager.getInstance(holder.activity)
                                    .unregisterReceiver(this)
                            PlayingViewHolderRecorder.dynamicListPlayingViewHolder?.stopPlayVideo()
                            // Order matters: the previously playing list video stops before
                            // autoplay picks this holder.
                            holder.autoPlayViewHolder()
                            holder.stopPlayAudio()
                        }
                    }, IntentFilter("com.solrorel.vshow.action.dynamicListToHomepageResult"))
        }
    }
}
