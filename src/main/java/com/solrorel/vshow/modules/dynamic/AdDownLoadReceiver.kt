/*
 * Applies broadcast changes to the dynamics shown in a DynamicChildFragment by editing its adapter
 * in place. An intent without an "id" extra scrolls the list to the top. Otherwise the "action"
 * extra picks the path: "followUser" copies isFollow onto items whose creator uid matches,
 * "addDynamic" fetches the item only when the fragment type is "all", and any other action locates
 * the item by id, then removes it on "delete" or refetches it at its position.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.solrorel.vshow.R
import com.solrorel.vshow.model.Dynamic

internal class AdDownLoadReceiver(private val fragment: DynamicChildFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {

        if (intent.hasExtra("id")) {
            val id = intent.getStringExtra("id")!!
            val actionFav = intent.getStringExtra("action") == "followUser"


                if (actionFav) {
                  // A missing isFollow extra writes 0.
                  val isFollow=  intent.getIntExtra("isFollow",0)
                    val list = fragment.dynamicAdapter.getAll()
                    list.forEachIndexed { index, data ->
                        data as Dynamic
                        // The uid is compared as a string because the id extra arrives as a
                        // string.
                        if (data.created_by_user.uid.toString() == id) {

                            data.created_by_user.isFav = isFollow
                            fragment.dynamicAdapter.updateDynamic(index,data)

                        }

                    }
                } else {

                    if (intent.getStringExtra("action") == "addDynamic") {
                        if (fragment.type == "all") {
                            fragment.getDynamic(id, true, -1)
                        }

                    } else {


                        // -1 marks not found; the loop does not stop early, so with duplicate ids
                        // the last match wins.
                        var position = -1
                        val list = fragment.dynamicAdapter.getAll()
                        list.forEachIndexed { index, data ->
                            data as Dynamic
                            if (data.id == id) {
                                position = index

                            }

                        }
                        if (position > -1) {
                            if (intent.getStringExtra("action") == "delete") {
                                fragment.dynamicAdapter.removeData(position)
                                // 删除后重新开始自动播放
                                fragment.view!!.findViewById<com.solrorel.vshow.widgets.recyclerview2.RecyclerView2>(R.id.dynamicChildList).postDelayed(
                                    object : Runnable {
                                        override fun run() {
                                            // The view is looked up again with safe calls because
                                            // the fragment may have lost its view during the 1000
                                            // ms delay.
                                            val nowPlayingViewHolder =
                                                fragment.view?.findViewById<com.solrorel.vshow.widgets.recyclerview2.RecyclerView2>(R.id.dynamicChildList)?.let { AutoPlayTool.findAutoPlayViewHolder(it) }
                                            nowPlayingViewHolder?.autoPlayViewHolder()
                                        }
                                    },
                                    1000,
                                )
                            } else {
                                fragment.getDynamic(id, false, position)
                            }


                        }
                    }

                }


        } else {

            // 没有 id 时回到列表顶部
            fragment.view!!.findViewById<com.solrorel.vshow.widgets.recyclerview2.RecyclerView2>(R.id.dynamicChildList).fastScrollToTop()
        }

    }

}
