/*
 * Drives the love-story carousel one step per message: each what == 1 message advances
 * owner.loveStoryPosition, smooth scrolls dateStoryList, then snaps to that item and calls
 * owner.sendHandleMessage(). Other messages, and messages arriving while the fragment isn't added,
 * are dropped.
 */
package com.solrorel.vshow.modules.main

import android.os.Handler
import android.os.Message

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.util.ScreenUtil

/**
 * 心路历程轮播
 */
class DateStoryHandleCallback(private val owner: IndexDynamicFragment) : Handler.Callback {

    override fun handleMessage(it: Message): Boolean {
        if (it.what == 1 && owner.isAdded) {
            owner.loveStoryPosition++
            if (owner.isAdded) {
                // Scroll 111 dp horizontally over 400 ms; after that delay, snap to the item at
                // offset 0, e.g. position 3 becomes 4 and item 4 sits at the start edge.
                owner.requireView().findViewById<RecyclerView>(R.id.dateStoryList).smoothScrollBy(ScreenUtil.dp2px(111), 0, null, 400)
                owner.requireView().findViewById<RecyclerView>(R.id.dateStoryList).postDelayed(
                    {
                        if (owner.isAdded) {
                            val listView =
                                owner.requireView().findViewById<RecyclerView>(R.id.dateStoryList)
                            val layoutManager = listView.layoutManager as LinearLayoutManager
                            layoutManager.scrollToPositionWithOffset(
                                owner.loveStoryPosition,
                                0
                            )
                            layoutManager.stackFromEnd = false
                            owner.sendHandleMessage()
                        }

                    },
                    400
                )

            }
        }
        return true
    }
}
