/*
 * Shows two paged feeds of moments, "hot" and "all", under a collapsing header with a background
 * image, title, subtitle and blessing count. onCreate first sizes the header from the screen
 * width, then builds the fragments, then wires the pager and tabs, then the collapse listener, and
 * finally requests the header text. This order matters: the pager reads the fragment list, and the
 * collapse math reads bgViewHeight. As the app bar scrolls, each fragment gets the collapse
 * fraction, while the bar color and the title margins are interpolated from it.
 */
package com.solrorel.vshow.modules.dynamic

import android.animation.ArgbEvaluator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.model.LoveStoryIntro
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.BugFixedViewPager
import com.solrorel.vshow.widgets.CircularWaveView

class DynamicMomentActivity : RootActivity() {
    /**
     * Header image height in pixels, set in onCreate before initCoordinatorLayout, which derives
     * the title's largest top margin from it.
     */
    private var bgViewHeight: Int = 0
    /**
     * Filled by initFragment in tab order, so index 0 is "hot" and index 1 is "all"; the adapter
     * and the offset listener both read it.
     */
    private val fragments = ArrayList<DynamicMomentChildFragment>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dynamic_moment)
        with(findViewById<ImageView>(R.id.backButton).layoutParams as ConstraintLayout.LayoutParams) {
            topMargin = ScreenUtil.statusBarHeight
        }
        with(findViewById<TextView>(R.id.momentDynamicMine).layoutParams as ConstraintLayout.LayoutParams) {
            topMargin = ScreenUtil.statusBarHeight + ScreenUtil.dp2px(18)
        }
        findViewById<ImageView>(R.id.backButton).onClick {
            finishAfterTransition()
        }
        // Keeps a 360:164 aspect ratio; for example, a 1080 px wide screen gives 1080 * 164 / 360
        // = 492 px for both the image and its mask.
        bgViewHeight = ScreenUtil.screenWidth * 164 / 360
        findViewById<ImageView>(R.id.momentDynamicImg).layoutParams.height = bgViewHeight
        findViewById<View>(R.id.momentDynamicMask).layoutParams.height = bgViewHeight
        // initFragment must run before initView, because the adapter count and offscreenPageLimit
        // come from fragments.size.
        initFragment()
        initView()
        initCoordinatorLayout()
        getDataFromServer()
        // Paired with removePressEffect on the same two views in onDestroy.
        PressEffectUtil.addPressEffect(findViewById<TextView>(R.id.momentDynamicMine), findViewById(R.id.actionButton))
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(findViewById<TextView>(R.id.momentDynamicMine), findViewById(R.id.actionButton))
    }

    private fun initView() {
        findViewById<BugFixedViewPager>(R.id.momentDynamicViewPager).apply {
            isNestedScrollingEnabled = true
            // With two fragments this keeps both pages attached, so switching tabs does not tear
            // down the other feed.
            offscreenPageLimit = fragments.size
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                private var position: Int = 0
                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                    when (state) {
                        ViewPager.SCROLL_STATE_DRAGGING -> {
                            position = findViewById<BugFixedViewPager>(R.id.momentDynamicViewPager).currentItem
                        }
                        ViewPager.SCROLL_STATE_IDLE -> {
                            if (findViewById<BugFixedViewPager>(R.id.momentDynamicViewPager).currentItem != position) {
                                position = findViewById<BugFixedViewPager>(R.id.momentDynamicViewPager).currentItem
                            }
                        }
                    }
                }
            })
            // With this behavior only the visible page's fragment is resumed; the other is held at
            // STARTED.
            adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getItem(position: Int) = fragments[position]
                override fun getCount() = fragments.size
                override fun getPageTitle(position: Int): String = fragments[position].title

                // Reports every item as changed, so a data set change makes the pager re-query its
                // items.
                override fun getItemPosition(`object`: Any) = PagerAdapter.POSITION_NONE
            }

        }
        // Reaches into TabLayout's view tree: child 0 is the tab strip, each tab is a
        // LinearLayout, and its child 1 is taken as the label TextView. If the structure differs,
        // the exception is swallowed and the styling is skipped.
        try {
            ((findViewById<TabLayout>(R.id.tabLayout).getChildAt(0) as LinearLayout)
                    .getChildAt(0) as LinearLayout)
                    .getChildAt(1).apply {
                        TextViewCompat.setTextAppearance(this as TextView, R.style.HomePageTabLayoutTextAppearance)
                    }
        } catch (e: Exception) {
        }
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            // Restores the unselected text style on the tab that lost selection, using the same
            // view path and the same silent failure.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                try {
                    ((findViewById<TabLayout>(R.id.tabLayout).getChildAt(0) as LinearLayout).getChildAt(tab.position) as LinearLayout)
                            .getChildAt(1).apply {
                                TextViewCompat.setTextAppearance(this as TextView,
                                        R.style.HomePageTabLayoutTextAppearanceUnsel)
                            }
                } catch (e: Exception) {
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Keeps the pager in step when the user taps a tab.
                findViewById<BugFixedViewPager>(R.id.momentDynamicViewPager).currentItem = tab.position
                try {
                    ((findViewById<TabLayout>(R.id.tabLayout).getChildAt(0) as LinearLayout).getChildAt(tab.position) as LinearLayout)
                            .getChildAt(1).apply {
                                TextViewCompat.setTextAppearance(this as TextView, R.style.HomePageTabLayoutTextAppearance)
                            }
                } catch (e: Exception) {
                }
            }

        })
        // Rebuilds the tabs from the adapter's page titles, and with autoRefresh set to true it
        // follows later adapter changes.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.momentDynamicViewPager), true)
        findViewById<BugFixedViewPager>(R.id.momentDynamicViewPager).currentItem = 0
        with(findViewById<CircularWaveView>(R.id.waveView)) {
            setWaveColor(0xFF7563E9.toInt())
            duration = 500
            startAnimation()
        }
        findViewById<ImageView>(R.id.actionButton).onClick {
            // The callback's boolean gates navigation; nothing opens when it is false.
            UserHelper.checkIdentity(this@DynamicMomentActivity) {
                if (it) {
                    startActivity(Intent(this@DynamicMomentActivity, AddMomentReViewActivity::class.java))
                }
            }
        }
        findViewById<TextView>(R.id.momentDynamicMine).onClick {
            UserHelper.checkIdentity(this@DynamicMomentActivity) {
                if (it) {
                    startActivity(Intent(this@DynamicMomentActivity, MyMomentActivity::class.java))
                }
            }
        }
    }

    private fun initCoordinatorLayout() {
        // Starts at -1, outside the 0..1 range of the fraction, so the first offset callback
        // always passes the equality check.
        var currentOfffset = -1f
        val argbEvaluator = ArgbEvaluator()
        val minMarginStart = ScreenUtil.dp2px(16)
        val minMarginTop = ScreenUtil.dp2px(11)
        val maxMarginStart = ScreenUtil.dp2px(44)
        // With bgViewHeight 492, density 3 and a 72 px status bar, this is 492 - 240 - 72 = 180
        // px.
        val maxMarginTop = bgViewHeight - ScreenUtil.dp2px(80) - ScreenUtil.statusBarHeight
        (findViewById<TextView>(R.id.momentDynamicTitle).layoutParams as FrameLayout.LayoutParams).apply {
            // Matches the expanded state of the formula in onOffsetChanged: at fraction 0 the top
            // margin is maxMarginTop plus the status bar height.
            topMargin = maxMarginTop + ScreenUtil.statusBarHeight
        }
        (findViewById<TextView>(R.id.momentDynamicTitle).layoutParams as FrameLayout.LayoutParams).apply {
            marginStart = minMarginStart
        }
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout).run {
            // Sets how far the header can collapse, and therefore the
            // appBarLayout.totalScrollRange used below.
            minimumHeight = ScreenUtil.dp2px(92) + ScreenUtil.statusBarHeight
        }
        // Interpolate the action bar color and the title position by the collapse fraction
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
                val rangeApp = appBarLayout.totalScrollRange
                // The fraction runs from 0 when expanded to 1 when fully collapsed; an offset of
                // -150 with a range of 300 gives 0.5.
                val offset = Math.abs(offset / rangeApp.toFloat())
                // Skips repeated callbacks with the same fraction, avoiding redundant fragment
                // calls and relayouts.
                if (offset == currentOfffset) return
                currentOfffset = offset
                // The fragments are told the fraction first; then the bar background blends from
                // 0x121212 with zero alpha to opaque 0xFF121212, so only the opacity of the same
                // gray changes.
                fragments.forEach { it.onRangeChanged(currentOfffset) }
                (findViewById<ConstraintLayout>(R.id.actionBarLayout)).setBackgroundColor(argbEvaluator
                        .evaluate(currentOfffset, 0x121212, 0xFF121212.toInt()) as Int)
                with(findViewById<TextView>(R.id.momentDynamicTitle).layoutParams as FrameLayout.LayoutParams) {
                    // At density 3 the start margin goes from 48 to 132 px; at fraction 0.5 it is
                    // 48 + 42 = 90.
                    marginStart = minMarginStart + ((maxMarginStart - minMarginStart) * currentOfffset).toInt()
                    // The top margin moves the opposite way; at fraction 0.5 with a 72 px status
                    // bar it is 33 + (int)(147 * 0.5) + 72 = 33 + 73 + 72 = 178 px.
                    topMargin = minMarginTop + ((maxMarginTop - minMarginTop) * (1 - currentOfffset)).toInt() + ScreenUtil.statusBarHeight
                }
                // Reassigning the mutated params makes the view apply the new margins; changing
                // the fields alone does not trigger a relayout.
                findViewById<TextView>(R.id.momentDynamicTitle).layoutParams = (findViewById<TextView>(R.id.momentDynamicTitle).layoutParams)
            }

        })
    }


    /**
     * Each fragment gets its feed kind through the "type" argument, and the insertion order here
     * is the tab order.
     */
    private fun initFragment() {
        DynamicMomentChildFragment().apply {
            arguments = Bundle().apply {
                putString("type", "hot")
            }
        }.also {
            fragments.add(it)
        }
        DynamicMomentChildFragment().apply {
            arguments = Bundle().apply {
                putString("type", "all")
            }
        }.also {
            fragments.add(it)
        }
    }


    private fun getDataFromServer() {
        // Asks user/info for the love_story_intro section and fills the header only on NO_ERROR;
        // on any other code the header keeps its layout defaults.
        post(this@DynamicMomentActivity, "user/info")
                .addParam("infos", Apis.getApiUserInfo("love_story_intro"))
                .start(LoveStoryIntro::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        findViewById<TextView>(R.id.momentDynamicTitle).text = it.loveStoryIntro.title
                        findViewById<TextView>(R.id.momentDynamicSub).text = it.loveStoryIntro.content
                        // The view count and the blessing string are joined with no separator
                        // between them.
                        findViewById<TextView>(R.id.momentDynamicBlessing)
                                .text = "${it.loveStoryIntro.viewCount}${getString(R.string.blessing)}"
                        // Replaces the header background with the image from the response, drawn
                        // at the height computed in onCreate.
                        ImageLoader.displayImage(this, it.loveStoryIntro.bg, findViewById<ImageView>(R.id.momentDynamicImg))
                    }
                }
    }
}
