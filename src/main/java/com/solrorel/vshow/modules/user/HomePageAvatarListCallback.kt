/*
 * Builds the home page avatar area from an AvatarList response. When the request has no error, it
 * rebuilds the row of indicator dots and installs a pager adapter whose pages are full-size images
 * loaded by ImageLoader. Both read the same avatarList, so the dot count matches the page count.
 * An error code changes nothing. A null or empty list still clears the old dots, but it leaves the
 * current pager adapter in place.
 */
package com.solrorel.vshow.modules.user

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import com.solrorel.vshow.R
import com.solrorel.vshow.model.AvatarList
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.BugFixedViewPager

internal class HomePageAvatarListCallback(private val activity: HomePageActivity) :
    (AvatarList) -> Unit {
    override fun invoke(apiResponse: AvatarList) {
        if (apiResponse.requestErrorCode == ErrorCode.NO_ERROR) {
            // Clearing first keeps dots from piling up when the callback runs again.
            activity.findViewById<LinearLayout>(R.id.avatarIndicator).removeAllViews()

            val list = apiResponse.avatarList
            if (!list.isNullOrEmpty()) {
                // One indicator dot per avatar, the first one checked
                for (i in list.indices) {
                    val view = View(activity)

                    if (i == 0) {
                        view.setBackgroundResource(R.drawable.icon_dot_checked)

                    } else {
                        view.setBackgroundResource(R.drawable.icon_dot_unchecked)
                    }

                    // Each dot is 4 dp square, and every dot but the first gets a 4 dp left gap,
                    // so three avatars span 4+8+8 = 20 dp.
                    val params = LinearLayout.LayoutParams(ScreenUtil.dp2px(4), ScreenUtil.dp2px(4))

                    if (i != 0) {
                        params.leftMargin = ScreenUtil.dp2px(4)
                    }

                    activity.findViewById<LinearLayout>(R.id.avatarIndicator).addView(view, params)
                }
                val viewPager = activity.findViewById<BugFixedViewPager>(R.id.viewPager)
                viewPager.adapter = object : PagerAdapter() {
                    // Pages are the ImageViews themselves, so equality is enough to match a view
                    // to its object.
                    override fun isViewFromObject(view: View, obj: Any): Boolean {
                        return view == obj
                    }

                    override fun getCount(): Int {
                        // The !! relies on the non-empty check made before the adapter was built.
                        return apiResponse.avatarList!!.size
                    }

                    override fun instantiateItem(container: ViewGroup, position: Int): Any {
                        val view = ImageView(activity)
                        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        view.scaleType = ImageView.ScaleType.CENTER_CROP
                        container.addView(view)
                        ImageLoader.displayImage(activity, apiResponse.avatarList!![position].filename, view)
                        return view
                    }

                    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                        container.removeView(obj as View)
                    }
                }
            }
        }
    }
}
