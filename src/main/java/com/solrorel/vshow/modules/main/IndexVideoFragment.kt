/*
 * Builds the video home tab: a collapsing app bar with search, a location-permission hint, a
 * tabbed ViewPager of child feeds, and a pulsing card that leads to matching. initView drives the
 * setup, and initFragments must fill the fragments list first because the pager adapter, offscreen
 * limit, page listener and collapse listener all read that list. Child pages learn about selection
 * through onSelected and onUnSelected, but only the explore feed at index 0 gets these calls, and
 * they learn about collapse progress through onRangeChanged. getSquare fetches the card data from
 * "user/info" and shows up to three avatars.
 */
package com.solrorel.vshow.modules.main

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.SquareData
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.dynamic.DynamicExploreFragment
import com.solrorel.vshow.modules.match.MatchActivity
import com.solrorel.vshow.modules.search.SearchActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.AlertDialog
import com.solrorel.vshow.widgets.BugFixedViewPager
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.XiaMiTabLayout
import kotlin.math.abs

class IndexVideoFragment : IndexBaseFragment() {

    /**
     * Pager pages in tab order. Index 0 is always the explore feed and the last entry is always
     * the newer-users page. The near page sits between them only when not abroad, so the list
     * holds 2 or 3 items.
     */
    private val fragments = ArrayList<BaseFragment>()

    /**
     * Kept in a field so onDestroyView can cancel the pulse and onViewCreated can restart it.
     */
    private var matchButtonAnimator: ValueAnimator? = null

    override val layoutId: Int get() = R.layout.fragment_index_video

    override fun onDestroyView() {
        // Cancelling stops the update listener, which calls requireView() on every frame and would
        // throw once the view is gone.
        matchButtonAnimator?.cancel()
        super.onDestroyView()
    }

    // BaseFragment reuses its view and runs initView once, so a recreated view restarts the pulse.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        matchButtonAnimator?.start()
    }

    override fun initView() {
        //顶部状态栏高度
        val topLine = requireView().findViewById<View>(R.id.topLine)
        val layoutParams = topLine.layoutParams as ConstraintLayout.LayoutParams
        // Moves the top line down by the status bar height so the content below it clears the
        // system bar.
        layoutParams.topMargin = ScreenUtil.statusBarHeight
        //搜索
        requireView().findViewById<ImageView>(R.id.videoSearch).onClick {
            // Starts a shared-element transition from the search icon. The animation only links up
            // if the target screen uses the same transition name.
            activity!!.startActivity(Intent(activity, SearchActivity::class.java),
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, requireView().findViewById<ImageView>(R.id.videoSearch), "HomeSearchTName").toBundle())
        }
        // Must run before the pager setup below, because the offscreen limit and the adapter both
        // read fragments.size.
        initFragments()
        initCoordinatorLayout()
        //开启定位权限的提示
        val openPermissionLayout = requireView().findViewById<ConstraintLayout>(R.id.openPermissionLayout)
        // The hint is visible only while location permission is missing. refreshLocalHint repeats
        // this check after the permission request returns.
        openPermissionLayout.visibility = if(PermissionUtil.hasPermissions(*ActivityPermissionRequest.LOCATION)) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.openPermission).onClick {
            PermissionUtil.requestPermissions(R.string.near_people_permission_denied_hint, ActivityPermissionRequest.LOCATION) {
                    refreshLocalHint()
            }
        }
        requireView().findViewById<BugFixedViewPager>(R.id.dynamicViewPager).isNestedScrollingEnabled = true
        // Setting the limit to the page count keeps every page created while the user swipes
        // between them.
        requireView().findViewById<BugFixedViewPager>(R.id.dynamicViewPager).offscreenPageLimit = fragments.size
        requireView().findViewById<BugFixedViewPager>(R.id.dynamicViewPager).addOnPageChangeListener(object:ViewPager.SimpleOnPageChangeListener(){

            // Page index recorded when a drag starts. The idle state compares against it to detect
            // a real page change.
            private var position: Int = 0

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                when(state){
                    ViewPager.SCROLL_STATE_DRAGGING -> {
                        position = requireView().findViewById<BugFixedViewPager>(R.id.dynamicViewPager).currentItem
                    }
                    ViewPager.SCROLL_STATE_IDLE -> {
                        // Only a changed page triggers a notification. For example, a drag from
                        // page 0 that settles on page 1 gives 1 != 0, so the explore feed gets
                        // onUnSelected. A drag that snaps back to the same page notifies nobody.
                        if(requireView().findViewById<BugFixedViewPager>(R.id.dynamicViewPager).currentItem != position) {
                            position = requireView().findViewById<BugFixedViewPager>(R.id.dynamicViewPager).currentItem

                            if (position == 0) {

                                if (fragments[0] is DynamicExploreFragment) {

                                    (fragments[0] as DynamicExploreFragment).onSelected()
                                }
                            } else {

                                if (fragments[0] is DynamicExploreFragment) {

                                    (fragments[0] as DynamicExploreFragment).onUnSelected()
                                }
                            }
                        }
                    }
                }
            }
        })
        // With this behavior only the current page's fragment is resumed, and the other pages stop
        // at STARTED.
        requireView().findViewById<BugFixedViewPager>(R.id.dynamicViewPager).adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): BaseFragment = fragments[position]

            override fun getCount(): Int = fragments.size

            override fun getPageTitle(position: Int): CharSequence = fragments[position].title

            // POSITION_NONE makes the pager treat every page as changed whenever
            // notifyDataSetChanged runs, so all pages are rebuilt.
            override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE

        }
        //Tab文字颜色与大小
        requireView().findViewById<XiaMiTabLayout>(R.id.videoTabLayout).setNormalTextColor(0xffA3A3A3.toInt())
        requireView().findViewById<XiaMiTabLayout>(R.id.videoTabLayout).setSelectTextColor(0xffBDB2FF.toInt())
        requireView().findViewById<XiaMiTabLayout>(R.id.videoTabLayout).setNormalTextSize(ScreenUtil.dp2px(20))
        requireView().findViewById<XiaMiTabLayout>(R.id.videoTabLayout).setSelectTextSize(ScreenUtil.dp2px(24))
        // The tab labels come from getPageTitle, which returns each fragment's own title.
        requireView().findViewById<XiaMiTabLayout>(R.id.videoTabLayout).setupWithViewPager(requireView().findViewById<BugFixedViewPager>(R.id.dynamicViewPager))
        requireView().findViewById<XiaMiTabLayout>(R.id.videoTabLayout).notifyDataSetChanged()
        requireView().findViewById<BugFixedViewPager>(R.id.dynamicViewPager).currentItem = 0
        requireView().findViewById<TextView>(R.id.squareNumber).typeface = FontsUtil.centuryGothicBold
        // Scale runs from 1 to 0.72 over 480 ms and then reverses, forever, so one full
        // shrink-and-grow cycle takes 960 ms.
        val animator = ValueAnimator.ofFloat(1f, 0.72f).apply {
            duration = 480
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener { animator ->
                if(requireView().findViewById<TextView>(R.id.toMatchButton) != null) {
                    val valueInter = animator.animatedValue as Float
                    requireView().findViewById<TextView>(R.id.toMatchButton).scaleX = valueInter
                    requireView().findViewById<TextView>(R.id.toMatchButton).scaleY = valueInter
                }
            }
        }
        animator.start()
        matchButtonAnimator = animator
        PressEffectUtil.addPressEffect(requireView().findViewById<View>(R.id.layoutSquareEnter))
        // The card responds only while AV chat is idle and the identity check passes. The view is
        // disabled while the device status is fetched, which blocks repeat taps. Status 0 opens
        // matching, -1 shows the receive-only dialog, and any other status shows nothing.
        requireView().findViewById<View>(R.id.layoutSquareEnter).onClick {view ->
            if (AVChatStatusManager.isIdle) {
                UserHelper.checkIdentity(context!!) {
                    if (it) {
                        view.isEnabled = false
                        UserHelper.getLoginDeviceStatus(activity!!) { status ->
                            if (status == 0) {
                                activity!!.startActivity(Intent(activity, MatchActivity::class.java))
                            } else if (status == -1) {
                                AlertDialog.Builder(activity!!)
                                        .setTitle(R.string.receive_msg_only)
                                        .setMessage(R.string.receive_msg_only_prompt)
                                        .setButtonText(R.string.i_know)
                                        .build().show()
                            }
                            // Re-enabled whatever the status is, so the card works again after the
                            // dialog or after returning from matching. If the identity check fails
                            // the view is never disabled.
                            view.isEnabled = true
                        }
                    }
                }
            } else {
                ToastUtils.showToast(R.string.start_speed_dating_err_hint)
            }
        }
        // First load of the card. Until it returns, the card keeps whatever visibility the layout
        // gives it.
        getSquare()
    }

    private fun initCoordinatorLayout() {
        //定位权限提示占用的高度
        var collapsingToolbarLayout = requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout)
        // Keeps 32 dp of the bar from collapsing while permission is missing, which pairs with the
        // hint visibility set in initView.
        collapsingToolbarLayout.minimumHeight = if(PermissionUtil.hasPermissions(*ActivityPermissionRequest.LOCATION)) 0 else ScreenUtil.dp2px(32)
        //Tab栏的顶部外边距
        val networkHeight = ScreenUtil.dp2px(80)
        // The tab group is placed 88 dp down, which is 80 dp plus 8 dp.
        var videoTabGroup = requireView().findViewById<ConstraintLayout>(R.id.videoTabGroup)
        (videoTabGroup.layoutParams as FrameLayout.LayoutParams).topMargin = networkHeight + ScreenUtil.dp2px(8)
        // Starts at -1 so the first offset callback, whose fraction is always between 0 and 1,
        // always differs and is passed on.
        var rangePercent = -1f
        //AppBarLayout折叠逻辑处理
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, i ->
            var newRangePercent = abs(i / appBarLayout.totalScrollRange.toFloat())
            // The offset is 0 when the bar is expanded and -totalScrollRange when fully collapsed,
            // so the fraction runs from 0 to 1. For example, -150 out of a range of 300 gives 0.5.
            // Only changed values reach the pages.
            if (newRangePercent != rangePercent) {
                rangePercent = newRangePercent
                // Each page type declares its own onRangeChanged, so each type is checked and cast
                // separately.
                fragments.forEach {
                    if (it is DynamicExploreFragment) {
                        it.onRangeChanged(rangePercent)
                    } else if (it is IndexNearFragment) {
                        it.onRangeChanged(rangePercent)
                    } else if (it is IndexNewerFragment) {
                        it.onRangeChanged(rangePercent)
                    }
                }
            }
        })
    }

    /**
     * The order of the add calls sets the tab order and the indexes that other methods rely on: 0
     * for explore and last for newer.
     */
    private fun initFragments() {
        //动态列表
        DynamicExploreFragment().apply {
            fragments.add(this)
        }
        //附近的人，海外渠道不显示
        if(!ChannelLibrary.isAbroad) {
            IndexNearFragment().apply {
                fragments.add(this)
            }
        }
        //新加入的用户
        IndexNewerFragment().apply {
            //搭讪布局与按钮由外部传入
            setLinerLayout(this@IndexVideoFragment.requireView().findViewById(R.id.newerChatUpLayout))
            // The newer page gets the chat-up layout and button from this fragment's own view, so
            // this code requires the view to exist already.
            setChatUpButton(this@IndexVideoFragment.requireView().findViewById(R.id.newerChatUpButton))
            fragments.add(this)
        }
        // The first page is current from the start, so the explore feed is marked selected without
        // waiting for a page change.
        val currentFragment = fragments[0]
        (currentFragment as? DynamicExploreFragment)?.onSelected()
    }

    /**
     * Acts only on the current page. The explore and newer pages scroll back to the top, and the
     * near page reloads through onLazyLoad.
     */
    override fun refresh() {
        if (requireView().findViewById<BugFixedViewPager>(R.id.dynamicViewPager) != null) {
            val fragment = fragments[requireView().findViewById<BugFixedViewPager>(R.id.dynamicViewPager).currentItem]
            if (fragment is DynamicExploreFragment) {
                fragment.backTop()
            } else if (fragment is IndexNearFragment) {
                fragment.onLazyLoad()
            } else if (fragment is IndexNewerFragment) {
                fragment.backTop()
            }
        }
    }

    /**
     * Called after a permission request. The hint visibility and the collapsing minimum height
     * follow the same permission check, so they always agree.
     */
    fun refreshLocalHint() {
        if(requireView().findViewById<ConstraintLayout>(R.id.openPermissionLayout) != null) {
            requireView().findViewById<ConstraintLayout>(R.id.openPermissionLayout).visibility =
                    if (PermissionUtil.hasPermissions(*ActivityPermissionRequest.LOCATION)) View.GONE else View.VISIBLE
        }
        if(requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout) != null) {
            requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout).minimumHeight =
                    if (!PermissionUtil.hasPermissions(*ActivityPermissionRequest.LOCATION)) ScreenUtil.dp2px(32) else 0
        }
    }

    /**
     * Reloads the card only when the card view exists in this layout.
     */
    fun refreshSquare() {
        if (requireView().findViewById<View>(R.id.layoutSquareEnter) != null) {
            getSquare()
        }
    }

    /**
     * Passes selection of the whole tab to the explore feed, but only when it is the visible page.
     * The view?. check makes a call before the view exists do nothing.
     */
    fun onSelected() {
        if (view?.findViewById<BugFixedViewPager>(R.id.dynamicViewPager) != null) {
            if (requireView().findViewById<BugFixedViewPager>(R.id.dynamicViewPager).currentItem == 0) {
                if (fragments[0] is DynamicExploreFragment) {

                    (fragments[0] as DynamicExploreFragment).onSelected()
                }
            }
        }
    }
    /**
     * Mirrors onSelected, so the explore feed learns it is hidden when this tab loses focus while
     * page 0 is showing.
     */
    fun onUnSelected() {
        if (requireView().findViewById<BugFixedViewPager>(R.id.dynamicViewPager) != null) {

            if (requireView().findViewById<BugFixedViewPager>(R.id.dynamicViewPager).currentItem == 0) {

                if (fragments[0] is DynamicExploreFragment) {

                    (fragments[0] as DynamicExploreFragment).onUnSelected()
                }
            }
        }
    }

    /**
     * The last page is the newer-users page because of the add order in initFragments. The type
     * check guards the cast.
     */
    fun chatUpImages(mImageList: ArrayList<LocalMedia>) {
        if(fragments[fragments.size - 1] is IndexNewerFragment) {
            (fragments[fragments.size - 1] as IndexNewerFragment).chatUpImages(mImageList)
        }
    }

    /**
     * An error hides the card. On success the card shows the intro, uses the title as the large
     * number and shows an avatar row.
     */
    private fun getSquare() {
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("square_card"))
            .start(SquareData::class.java) {
                if (it.requestErrorCode != ErrorCode.NO_ERROR) {
                    requireView().findViewById<View>(R.id.layoutSquareEnter).visibility = View.GONE
                } else {
                    requireView().findViewById<View>(R.id.layoutSquareEnter).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.squareIntro).text = it.square_card.intro
                    requireView().findViewById<TextView>(R.id.squareNumber).text = it.square_card.title
                    // An empty list hides the whole avatar row rather than showing blank slots.
                    if (it.square_card.list.isEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.squareAvatar).visibility = View.GONE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.squareAvatar).visibility = View.VISIBLE

                        // Size 1 shows one avatar and size 2 shows two. Any larger size falls to
                        // else, which shows three and loads only the first three, so a list of 5
                        // shows entries 0 to 2.
                        when(it.square_card.list.size){
                            1 -> {
                                requireView().findViewById<RoundImageView>(R.id.squareAvatarOne).visibility = View.VISIBLE
                                requireView().findViewById<RoundImageView>(R.id.squareAvatarTwo).visibility = View.GONE
                                requireView().findViewById<RoundImageView>(R.id.squareAvatarThree).visibility = View.GONE
                                // Avatars are loaded at 24 by 24 dp to fit the small round slots.
                                ImageLoader.displayImage(activity!!, it.square_card.list[0].avatar, requireView().findViewById<RoundImageView>(R.id.squareAvatarOne), ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                            }
                            2 -> {
                                requireView().findViewById<RoundImageView>(R.id.squareAvatarOne).visibility = View.VISIBLE
                                requireView().findViewById<RoundImageView>(R.id.squareAvatarTwo).visibility = View.VISIBLE
                                requireView().findViewById<RoundImageView>(R.id.squareAvatarThree).visibility = View.GONE
                                ImageLoader.displayImage(activity!!, it.square_card.list[0].avatar, requireView().findViewById<RoundImageView>(R.id.squareAvatarOne), ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                                ImageLoader.displayImage(activity!!, it.square_card.list[1].avatar, requireView().findViewById<RoundImageView>(R.id.squareAvatarTwo), ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                            }
                            else -> {
                                requireView().findViewById<RoundImageView>(R.id.squareAvatarOne).visibility = View.VISIBLE
                                requireView().findViewById<RoundImageView>(R.id.squareAvatarTwo).visibility = View.VISIBLE
                                requireView().findViewById<RoundImageView>(R.id.squareAvatarThree).visibility = View.VISIBLE
                                ImageLoader.displayImage(activity!!, it.square_card.list[0].avatar, requireView().findViewById<RoundImageView>(R.id.squareAvatarOne), ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                                ImageLoader.displayImage(activity!!, it.square_card.list[1].avatar, requireView().findViewById<RoundImageView>(R.id.squareAvatarTwo), ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                                ImageLoader.displayImage(activity!!, it.square_card.list[2].avatar, requireView().findViewById<RoundImageView>(R.id.squareAvatarThree), ScreenUtil.dp2px(24), ScreenUtil.dp2px(24))
                            }
                        }
                    }
                }
            }
    }
}
