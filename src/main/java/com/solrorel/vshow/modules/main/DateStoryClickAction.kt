/*
 * Click on a love-story carousel item: starts MomentDetailActivity with extras id = data.id and
 * backTo = "list", for a result under request code 44, so the fragment's onActivityResult sees the
 * outcome with 44.
 */
package com.solrorel.vshow.modules.main

import android.content.Intent
import android.view.View

import com.solrorel.vshow.model.DynamicBannerList
import com.solrorel.vshow.modules.dynamic.MomentDetailActivity

/**
 * 点击事件
 * 进入心路历程详情页
 */
class DateStoryClickAction(private val fragment: IndexDynamicFragment, private val data: DynamicBannerList.LoveStoryCarousel) {

    operator fun invoke(it: View) {
        fragment.startActivityForResult(
            Intent(fragment.context, MomentDetailActivity::class.java)
                .putExtra("id", data.id)
                .putExtra("backTo", "list"),
            44
        )
    }
}
