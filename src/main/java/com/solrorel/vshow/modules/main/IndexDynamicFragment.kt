/*
 * Runs the dynamic feed screen. It combines a view pager of feed child fragments under a
 * collapsing app bar, a filter bar whose three buttons open popup single selectors, and an
 * endlessly looping horizontal carousel of story covers. Filter picks are kept in the sex,
 * dateType and type fields, and screen() pushes them to every child feed together. initView loads
 * filter data silently; when a later tap finds that data missing, the load reruns with a loading
 * popup and opens the selector on success. A Handler message advances the carousel every 2000 ms,
 * and pause, view destruction, user scrolling and a banner reload all cancel it.
 */
package com.solrorel.vshow.modules.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.DateMapList
import com.solrorel.vshow.model.DynamicBannerList
import com.solrorel.vshow.model.ProvinceCodeList
import com.solrorel.vshow.modules.dynamic.DynamicChildFragment
import com.solrorel.vshow.modules.dynamic.DynamicMomentActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.ColorTintUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.PopupSingleSelector
import com.solrorel.vshow.widgets.floatactionmenu.FloatingActionMenu
import com.solrorel.vshow.widgets.floatactionmenu.SubActionButton
import kotlinx.android.synthetic.main.fragment_index_dynamic.*
import kotlin.math.abs

@Suppress("DEPRECATION")
class IndexDynamicFragment : IndexBaseFragment() {
    /**
     * Pager pages. instantiateItem overwrites each entry with the instance the FragmentManager
     * actually attached, so later calls such as onSelected, screen and backTop reach the live
     * fragment.
     */
    private val fragments = ArrayList<BaseFragment>()
    /**
     * Carousel items, filled only by getBanner. Whether this list is empty decides if the adapter
     * reports zero items or Integer.MAX_VALUE.
     */
    private val loveList = ArrayList<DynamicBannerList.LoveStoryCarousel>()

    /**
     * Up and down arrows drawn at the right end of the filter labels. initView gives every
     * drawable explicit bounds because setCompoundDrawables draws with the bounds already set.
     */
    private lateinit var selectDrawable: Drawable
    private lateinit var unSelectDrawable: Drawable
    private lateinit var timeDrawable: Drawable
    private lateinit var genderDrawable: Drawable
    private lateinit var femaleDrawable: Drawable
    private lateinit var maleDrawable: Drawable
    private lateinit var typeDrawable: Drawable

    /**
     * Highlighted icon variants, shown while that button's filter popup is open.
     */
    private lateinit var timeDrawableSel: Drawable
    private lateinit var genderDrawableSel: Drawable
    private lateinit var femaleDrawableSel: Drawable
    private lateinit var maleDrawableSel: Drawable
    private lateinit var typeDrawableSel: Drawable

    /**
     * Sorted by code, with a placeholder entry always inserted at index 0, so a size above one
     * means real provinces were loaded.
     */
    private var provinceList = ArrayList<ProvinceCodeList.Province>()
    /**
     * Raw value of the city list response, stored by getCity.
     */
    private var cityJson = ""
    /**
     * Key chosen in the gender selector. Empty is sent to the feeds as 0, and showGenderIcon maps
     * "1" to the male icon and "2" to the female icon.
     */
    private var sex = ""
    /**
     * Key chosen in the date type selector, forwarded by screen().
     */
    private var dateType = ""
    /**
     * Key chosen through the dateArea button, whose selector lists typeList, so it holds one of
     * the keys added in initData.
     */
    private var type = ""

    /**
     * Three fixed entries built in initData and shown by the area button's selector.
     */
    private val typeList = ArrayList<DateMapList.MapData.MapValue>()

    /**
     * Adapter position the carousel shows. The item is picked by position % loveList.size, so with
     * 6 items position 600 shows item 0 and 601 shows item 1.
     */
    var loveStoryPosition = 600

    /**
     * Each selector's dismiss listener calls clickPosition(-1), which clears the highlighted
     * button.
     */
    private var timeSingleSelector: PopupSingleSelector? = null
    private var sexSingleSelector: PopupSingleSelector? = null
    private var typeSingleSelector: PopupSingleSelector? = null

    /**
     * Time of the last accepted clickPosition call; any call within 100 ms of it is dropped.
     */
    private var lastTime = 0L

    /**
     * Message 1 moves the carousel one item forward and schedules the next move, so the loop runs
     * until something calls removeMessages(1).
     */
    private val handle = Handler(Handler.Callback {
        if (it.what == 1) {
            //轮播滚动到下一张
            loveStoryPosition++
            dateStoryList.smoothScrollToPosition(loveStoryPosition)
            // Re-arming here keeps the loop alive. The scroll listener also re-arms it when the
            // smooth scroll settles.
            sendHandleMessage()
        }
        true
    })

    private var exploreItemAttributes: OtherUtil.GridViewItemAttributes? = null

    private lateinit var dateEnterAdapter: DateEnterAdapter

    /**
     * Replaced wholesale by the date/map-list response; its first entry's name becomes the gender
     * label.
     */
    private var genderList = ArrayList<DateMapList.MapData.MapValue>()

    /**
     * Replaced by the date/map-list response, then given a default entry at index 0.
     */
    private var dateTypeList = ArrayList<DateMapList.MapData.MapValue>()

    /**
     * Filter button currently highlighted (0 time, 1 gender, 2 area), or -1 when none is.
     */
    private var clickPos = -1
    /**
     * Built only by showActionButton, so it stays null on the abroad path. actionButtonFullBg
     * becomes visible only through this menu's open callback, which is why its click handler can
     * dereference it.
     */
    var floatMenu: com.solrorel.vshow.widgets.floatactionmenu.FloatingActionMenu? = null

    override val layoutId: Int get() {
        return R.layout.fragment_index_dynamic
    }

    override fun initView() {
        // Requires the fragment to be attached to a context; each !! throws if the context or a
        // drawable is missing.
        selectDrawable = ContextCompat.getDrawable(context!!, R.drawable.icon_qsz_up)!!
        unSelectDrawable = ContextCompat.getDrawable(context!!, R.drawable.icon_qsz_down)!!
        timeDrawable = ContextCompat.getDrawable(context!!, R.drawable.ic_dt_yhlx)!!
        genderDrawable = ContextCompat.getDrawable(context!!, R.drawable.ic_dt_xingbie)!!
        femaleDrawable = ContextCompat.getDrawable(context!!, R.drawable.icon_female_sx)!!
        maleDrawable = ContextCompat.getDrawable(context!!, R.drawable.icon_male_sx)!!
        typeDrawable = ContextCompat.getDrawable(context!!, R.drawable.ic_dt_remen)!!
        timeDrawableSel = ContextCompat.getDrawable(context!!, R.drawable.ic_dt_yhlx_sel)!!
        genderDrawableSel = ContextCompat.getDrawable(context!!, R.drawable.ic_dt_xingbie_sel)!!
        femaleDrawableSel = ContextCompat.getDrawable(context!!, R.drawable.icon_female_sel)!!
        maleDrawableSel = ContextCompat.getDrawable(context!!, R.drawable.icon_male_sel)!!
        typeDrawableSel = ContextCompat.getDrawable(context!!, R.drawable.ic_dt_remen_sel)!!

        // Bounds equal to each drawable's intrinsic size, set once here and reused by every
        // setCompoundDrawables call below.
        selectDrawable.setBounds(0, 0, selectDrawable.intrinsicWidth, selectDrawable.intrinsicHeight)
        unSelectDrawable.setBounds(0, 0, unSelectDrawable.intrinsicWidth, unSelectDrawable.intrinsicHeight)
        timeDrawable.setBounds(0, 0, timeDrawable.intrinsicWidth, timeDrawable.intrinsicHeight)
        genderDrawable.setBounds(0, 0, genderDrawable.intrinsicWidth, genderDrawable.intrinsicHeight)
        femaleDrawable.setBounds(0, 0, femaleDrawable.intrinsicWidth, femaleDrawable.intrinsicHeight)
        maleDrawable.setBounds(0, 0, maleDrawable.intrinsicWidth, maleDrawable.intrinsicHeight)
        typeDrawable.setBounds(0, 0, typeDrawable.intrinsicWidth, typeDrawable.intrinsicHeight)

        timeDrawableSel.setBounds(0, 0, timeDrawableSel.intrinsicWidth, timeDrawableSel.intrinsicHeight)
        genderDrawableSel.setBounds(0, 0, genderDrawableSel.intrinsicWidth, genderDrawableSel.intrinsicHeight)
        femaleDrawableSel.setBounds(0, 0, femaleDrawableSel.intrinsicWidth, femaleDrawableSel.intrinsicHeight)
        maleDrawableSel.setBounds(0, 0, maleDrawableSel.intrinsicWidth, maleDrawableSel.intrinsicHeight)
        typeDrawableSel.setBounds(0, 0, typeDrawableSel.intrinsicWidth, typeDrawableSel.intrinsicHeight)

        exploreItemAttributes = OtherUtil.calcGridViewItemAttributes(ScreenUtil.screenWidth - ScreenUtil.dp2px(32),
                ScreenUtil.dp2px(106),
                ScreenUtil.dp2px(5),
                3)

        // Pushes the tab strip below the status bar.
        val con = dynamicTabLayout.layoutParams as ConstraintLayout.LayoutParams
        con.topMargin = ScreenUtil.statusBarHeight
        onClick(dynamicAdd) { AddDynamicClickListener(this)(it) }
        // Tapping the dimmed full-screen background closes the floating menu with animation.
        onClick(actionButtonFullBg) { floatMenu!!.close(true) }

        // Must run before the pager is configured, because offscreenPageLimit and the adapter
        // count both read fragments.size.
        initFragments()
        initCoordinatorLayout()

        timeSingleSelector = PopupSingleSelector(context!!)
        sexSingleSelector = PopupSingleSelector(context!!)
        typeSingleSelector = PopupSingleSelector(context!!)
        // Dismissal arrives while clickPos is still set, so clickPosition takes its reset branch
        // and restores the plain style of all three buttons.
        timeSingleSelector!!.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                clickPosition(-1)
            }
        })
        sexSingleSelector!!.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                clickPosition(-1)
            }
        })
        typeSingleSelector!!.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                clickPosition(-1)
            }
        })

        // A limit equal to the page count keeps every page created while the user switches between
        // them.
        dynamicViewPager.offscreenPageLimit = fragments.size
        // Records the page when a drag starts. When scrolling goes idle on a different page, it
        // calls onSelected on that page and onUnSelected on every other child feed. A change that
        // never passes through dragging is compared with the last recorded position instead.
        dynamicViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            private var position: Int = 0

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                when (state) {
                    ViewPager.SCROLL_STATE_DRAGGING -> {
                        position = dynamicViewPager.currentItem

                    }
                    ViewPager.SCROLL_STATE_IDLE -> if (dynamicViewPager.currentItem != position) {
                        position = dynamicViewPager.currentItem
                        fragments.forEachIndexed { i, fragment ->
                            run {
                                if (position == i) {
                                    if (fragment is DynamicChildFragment) {
                                        fragment.onSelected()
                                    }
                                } else {
                                    if (fragment is DynamicChildFragment) {
                                        fragment.onUnSelected()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches RESUMED; the
        // other pages stop at STARTED.
        dynamicViewPager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): BaseFragment {
                return fragments[position]
            }

            // After recreation, the FragmentManager may hand back an existing fragment rather than
            // the one in the list, so the list entry is replaced with whatever it returns.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val fragment = super.instantiateItem(container, position) as BaseFragment
                fragments[position] = fragment
                return fragment
            }

            override fun getCount(): Int {
                return fragments.size
            }

            // Positions 0 to 2 have titles; any other position gets an empty string.
            override fun getPageTitle(position: Int): String {
                var mTitle = ""
                when (position) {
                    0 -> mTitle = getString(R.string.explore)
                    1 -> mTitle = getString(R.string.hot)//热门
                    2 -> mTitle = getString(R.string.follow)//关注
                }
                return mTitle

            }

            // POSITION_NONE makes ViewPager treat every page as changed whenever the adapter is
            // notified, so pages are recreated rather than kept.
            override fun getItemPosition(`object`: Any): Int {
                return PagerAdapter.POSITION_NONE
            }

        }
        dynamicTabLayout.setNormalTextColor(0xFF999999.toInt())
        dynamicTabLayout.setSelectTextColor(0xFF9889F9.toInt())
        dynamicTabLayout.setupWithViewPager(dynamicViewPager)
        dynamicTabLayout.notifyDataSetChanged()
        dynamicViewPager.currentItem = 0
        waveView.setWaveColor(0xFF7563E9.toInt())
        waveView.setDuration(500)
        waveView.startAnimation()

        // typeList is filled first. The three loads below run with isInit true, so they show no
        // loading popup and open no selector.
        initData()
        getDatas(true)
        getProvince(true)
        getBanner()

        onClick(dateTimeClick) {
            clickPosition(0)
        }
        onClick(dateSexClick) { clickPosition(1) }
        onClick(dateAreaClick) { clickPosition(2) }

        // Any scroll state other than idle, whether a user drag or the timer's own smooth scroll,
        // cancels the pending advance. Idle adopts the first visible item as the new position and
        // restarts the 2000 ms countdown, so a manual swipe resumes from wherever it stopped.
        dateStoryList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    loveStoryPosition = (dateStoryList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    sendHandleMessage()
                } else {
                    handle.removeMessages(1)
                }
            }
        })
        dateStoryList.visibility = View.VISIBLE
        dateStoryList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        dateEnterAdapter = DateEnterAdapter()
        dateStoryList.adapter = dateEnterAdapter
        // When isAbroad() is true, only the gender filter shows (up to 360 dp wide) and the action
        // button opens the add flow directly. Otherwise all three filters show at up to 120 dp
        // each and the action button carries the floating menu.
        if (ChannelLibrary.isAbroad()) {
            dateSex.maxWidth = ScreenUtil.dp2px(360)
            dateTime.visibility = View.GONE
            dateTimeClick.visibility = View.GONE
            dateArea.visibility = View.GONE
            dateAreaClick.visibility = View.GONE

            onClick(actionButton) { AddDynamicClickListener(this)(it) }
        } else {
            dateTime.maxWidth = ScreenUtil.dp2px(120)
            dateSex.maxWidth = ScreenUtil.dp2px(120)
            dateArea.maxWidth = ScreenUtil.dp2px(120)
            dateArea.visibility = View.VISIBLE
            dateAreaClick.visibility = View.VISIBLE
            showActionButton()
        }

        onClick(dateStoryEnter) {
            startActivity(Intent(context, DynamicMomentActivity::class.java))
        }

        PressEffectUtil.addPressEffect(dynamicAdd, dynamicScreen, dateStoryEnter)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads the carousel for request code 44 with an OK result. The pending advance is
        // cancelled first because a successful getBanner schedules a new one.
        if (requestCode == 44 && resultCode == Activity.RESULT_OK) {
            handle.removeMessages(1)
            getBanner()
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the timer only when items exist, since an empty list gives the adapter zero
        // items to scroll through.
        if (loveList.isNotEmpty()) {
            sendHandleMessage()
        }
    }

    override fun onPause() {
        super.onPause()
        // Closes an open floating menu so it is not left expanded behind another screen.
        floatMenu?.let {
            if (it.isOpen) {
                it.close(true)
            }
        }
        handle.removeMessages(1)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        handle.removeMessages(1)

        // Undoes the press effects that initView added to the same three views.
        PressEffectUtil.removePressEffect(dynamicAdd, dynamicScreen, dateStoryEnter)
    }

    override fun refresh() {
        // The synthetic view can be null when the view is not created. Only a DynamicChildFragment
        // page is told to scroll to its top.
        if (dynamicViewPager != null && fragments[dynamicViewPager.currentItem] is DynamicChildFragment) {
            (fragments[dynamicViewPager.currentItem] as DynamicChildFragment).backTop()
        }
    }

    /**
     * Keys "all", "hot" and "fav" with their labels, in the order the area selector lists them.
     */
    private fun initData() {
        typeList.add(DateMapList.MapData.MapValue("all", getString(R.string.newest)))
        typeList.add(DateMapList.MapData.MapValue("hot", getString(R.string.hot)))
        typeList.add(DateMapList.MapData.MapValue("fav", getString(R.string.follow)))
    }

    //获取筛选条件数据
    private fun getDatas(isInit: Boolean) {
        // Only a user-triggered load shows the loading popup. The dismiss below runs whether the
        // request succeeds or fails.
        if (!isInit) {
            PopLoading.show(context!!)
        }
        post(this, "date/map-list")
                .start(DateMapList::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        genderList = it.data.gender_map
                        dateTypeList = it.data.date_type_map
                        // Prepends a default entry labelled with the date_list_time string, so it
                        // is listed first.
                        dateTypeList.add(0, DateMapList.MapData.MapValue("", getString(R.string.date_list_time)))
                        // On a user-triggered reload, clickPos was already set by clickPosition
                        // before the response, so the selector the user asked for opens once its
                        // list is present.
                        if (!isInit) {
                            if (clickPos == 0 && dateTypeList.isNotEmpty()) {
                                showDateSelect()
                            } else if (clickPos == 1 && genderList.isNotEmpty()) {
                                showSexSelect()
                            }
                        }
                        // Resets the gender label to the first entry's name in the plain style.
                        if (genderList.isNotEmpty()) {
                            dateSex.text = genderList[0].name
                            dateSex.setTextColor(ContextCompat.getColor(context!!, R.color.mediumTextColor))
                            dateSex.typeface = Typeface.DEFAULT
                        }
                    }
                    PopLoading.dismiss(context!!)
                }
    }

    //刷新省列表数据
    private fun getProvince(isInit: Boolean) {
        if (!isInit) {
            PopLoading.show(context!!)
        }
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("province_list"))
                .addParam("country", PreferencesManager.userCountry)
                .start(ProvinceCodeList::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        provinceList.clear()
                        // Replaces the list with the provinces sorted by code, then adds the
                        // placeholder in front.
                        provinceList.addAll(it.provinceList.sortedBy { province -> province.code })
                        //列表首位插入默认地区选项
                        provinceList.add(0, ProvinceCodeList.Province(0, getString(R.string.date_list_area), "", "", "", "", "", "", "", "", ""))
                        //继续拉取城市列表
                        getCity(isInit)
                    }
                    PopLoading.dismiss(context!!)
                }
    }

    //刷新城市列表数据
    private fun getCity(isInit: Boolean) {
        if (!isInit) {
            PopLoading.show(context!!)
        }
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("city_list"))
                .addParam("country", PreferencesManager.userCountry)
                .start { response ->
                    if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                        cityJson = response.value

                        if (!isInit) {
                            // On the user-triggered path, opens the area selector once the chain
                            // finishes.
                            showAreaSelect()
                        }
                    }
                    PopLoading.dismiss(context!!)
                }
    }

    /**
     * Toggles the highlight of a filter button and opens its selector, loading the data first if
     * it is missing. While any button is highlighted, every call (a dismiss with -1 or another
     * tap) only resets all three buttons and returns. For example, with gender highlighted,
     * tapping time first clears the highlight, and a second tap opens the time selector.
     */
    private fun clickPosition(position: Int) {
        // Drops calls that come within 100 ms of the last accepted call.
        if (System.currentTimeMillis() - lastTime < 100) {
            return
        }
        lastTime = System.currentTimeMillis()

        //已有选中的按钮时，任意点击都先全部复位
        if (clickPos != -1) {
            dateTime.setTextColor(ContextCompat.getColor(context!!, R.color.mediumTextColor))
            dateSex.setTextColor(ContextCompat.getColor(context!!, R.color.mediumTextColor))
            dateArea.setTextColor(ContextCompat.getColor(context!!, R.color.mediumTextColor))
            dateTime.setCompoundDrawables(timeDrawable, null, unSelectDrawable, null)
            showGenderIcon(false)
            dateArea.setCompoundDrawables(typeDrawable, null, unSelectDrawable, null)
            dateTime.typeface = Typeface.DEFAULT
            dateSex.typeface = Typeface.DEFAULT
            dateArea.typeface = Typeface.DEFAULT

            clickPos = -1
            return
        }

        // A position of -1 matches no branch here, so it only falls through to the assignment
        // below.
        when (position) {
            0 -> {//点击左侧时间按钮
                if (clickPos != position) {
                    dateTime.setTextColor(ContextCompat.getColor(context!!, R.color.purple_text_color))
                    dateTime.setCompoundDrawables(timeDrawableSel, null, selectDrawable, null)
                    dateTime.typeface = Typeface.DEFAULT_BOLD
                    //数据不缺省，直接显示
                    if (dateTypeList.isNotEmpty()) {
                        showDateSelect()
                    } else {
                        getDatas(false)
                    }
                } else {
                    dateTime.setTextColor(ContextCompat.getColor(context!!, R.color.mediumTextColor))
                    dateTime.setCompoundDrawables(timeDrawable, null, unSelectDrawable, null)
                    dateTime.typeface = Typeface.DEFAULT
                }
            }
            1 -> {//点击中间性别按钮
                if (clickPos != position) {
                    dateSex.setTextColor(ContextCompat.getColor(context!!, R.color.purple_text_color))
                    showGenderIcon(true)
                    dateSex.typeface = Typeface.DEFAULT_BOLD
                    //数据不缺省，直接显示
                    if (genderList.isNotEmpty()) {
                        showSexSelect()
                    } else {
                        getDatas(false)
                    }
                } else {
                    dateSex.setTextColor(ContextCompat.getColor(context!!, R.color.mediumTextColor))
                    showGenderIcon(false)
                    dateSex.typeface = Typeface.DEFAULT
                }
            }
            2 -> {//点击右侧地区按钮
                if (clickPos != position) {
                    dateArea.setTextColor(ContextCompat.getColor(context!!, R.color.purple_text_color))
                    dateArea.setCompoundDrawables(typeDrawableSel, null, selectDrawable, null)
                    dateArea.typeface = Typeface.DEFAULT_BOLD
                    //数据不缺省，直接显示
                    if (provinceList.isNotEmpty() && provinceList.size > 1) {
                        showAreaSelect()
                    } else {
                        getProvince(false)
                    }
                } else {
                    dateArea.setTextColor(ContextCompat.getColor(context!!, R.color.mediumTextColor))
                    dateArea.setCompoundDrawables(typeDrawable, null, unSelectDrawable, null)
                    dateArea.typeface = Typeface.DEFAULT
                }
            }
        }

        // Reaching this line means clickPos was -1, so it stores position; a call with -1 leaves
        // it at -1.
        clickPos = if (clickPos == position) -1 else position
    }

    //根据所选性别设置中间按钮图标
    private fun showGenderIcon(selector: Boolean) {
        // Picks the left icon from the chosen gender and the right arrow from selector. Any value
        // other than "1" or "2", including empty, uses the generic gender icon.
        when (sex) {
            "1" -> {
                dateSex.setCompoundDrawables(if (selector) maleDrawableSel else maleDrawable, null, if (selector) selectDrawable else unSelectDrawable, null)
            }
            "2" -> {
                dateSex.setCompoundDrawables(if (selector) femaleDrawableSel else femaleDrawable, null, if (selector) selectDrawable else unSelectDrawable, null)
            }
            else -> {
                dateSex.setCompoundDrawables(if (selector) genderDrawableSel else genderDrawable, null, if (selector) selectDrawable else unSelectDrawable, null)
            }
        }
    }

    /**
     * Anchored on dateTimeClick. A pick restores the plain style, stores the key and applies all
     * three filters to every feed.
     */
    private fun showDateSelect() {
        timeSingleSelector!!.show(dateTimeClick, dateTypeList) { key, name ->
            dateTime.text = name
            dateTime.setTextColor(ContextCompat.getColor(context!!, R.color.mediumTextColor))
            dateTime.setCompoundDrawables(timeDrawable, null, unSelectDrawable, null)
            dateTime.typeface = Typeface.DEFAULT
            dateType = key
            screen()
        }
    }

    /**
     * Anchored on dateSexClick. The key is stored before showGenderIcon runs, so the icon reflects
     * the new gender.
     */
    private fun showSexSelect() {
        sexSingleSelector!!.show(dateSexClick, genderList) { key, name ->
            dateSex.text = name
            dateSex.setTextColor(ContextCompat.getColor(context!!, R.color.mediumTextColor))
            dateSex.typeface = Typeface.DEFAULT
            sex = key
            showGenderIcon(false)
            screen()
        }
    }

    /**
     * Lists typeList, not provinceList, even though provinces are loaded before this opens.
     */
    private fun showAreaSelect() {
        typeSingleSelector!!.show(dateAreaClick, typeList) { key, name ->
            dateArea.text = name
            type = key
            screen()
            dateArea.setTextColor(ContextCompat.getColor(context!!, R.color.mediumTextColor))
            dateArea.setCompoundDrawables(typeDrawable, null, unSelectDrawable, null)
            dateArea.typeface = Typeface.DEFAULT
        }
    }

    /**
     * Builds a single feed page with its type argument set to "all".
     */
    private fun initFragments() {
        var df = DynamicChildFragment()
        var bundle = Bundle()
        bundle.putString("type", "all")
        df.arguments = bundle
        fragments.add(df)
        // The first page is marked selected right away, because the pager listener only reports
        // changes away from the recorded position.
        if (fragments[0] is DynamicChildFragment) {
            (fragments[0] as DynamicChildFragment).onSelected()
        }
    }

    /**
     * The offset runs from 0 when expanded to -totalScrollRange when collapsed, so abs(offset /
     * range) gives 0 to 1. For example, a range of 300 and an offset of -150 give 0.5. The
     * fraction goes to every child feed only when it changes, and as 0 whenever isAbroad() is
     * true.
     */
    private fun initCoordinatorLayout() {
        collapsingToolbarLayout.minimumHeight = ScreenUtil.dp2px(48)
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            private var range = -1f

            override fun onOffsetChanged(layout: AppBarLayout, i: Int) {
                val tmp = abs(i.toFloat() / layout.totalScrollRange)
                if (tmp != range) {
                    range = tmp
                    for (f in fragments) {
                        if (f is DynamicChildFragment) {
                            f.onRangeChanged(if (ChannelLibrary.isAbroad()) {
                                0.0f
                            } else {
                                range
                            })
                        }
                    }
                }
            }
        })
    }

    /**
     * Every child feed gets the same filters. An empty sex becomes 0, and otherwise it is parsed
     * as an integer.
     */
    private fun screen() {
        for (f in fragments) {
            if (f is DynamicChildFragment) {
                f.screen(if (sex.isEmpty()) 0 else Integer.parseInt(sex), dateType, type)
            }
        }
    }

    /**
     * Removing first keeps at most one advance pending, so the carousel moves 2000 ms after the
     * latest call.
     */
    internal fun sendHandleMessage() {
        handle.removeMessages(1)
        handle.sendEmptyMessageDelayed(1, 2000)
    }

    /**
     * Requests up to 6 carousel entries plus the intro. Responses with an error code change
     * nothing.
     */
    private fun getBanner() {
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("love_story_carousel", "love_story_intro"))
                .addParam("limit", 6)
                .start(DynamicBannerList::class.java) {
                    when (it.requestErrorCode) {
                        ErrorCode.NO_ERROR -> {
                            if (it.loveStoryCarousel != null) {
                                loveList.clear()
                                loveList.addAll(it.loveStoryCarousel)
                                dateEnterAdapter.notifyDataSetChanged()
                                // Jumps without animation to the current position, so the carousel
                                // starts from the same place after a reload.
                                dateStoryList.scrollToPosition(loveStoryPosition)
                                sendHandleMessage()
                            }
                            // The intro title is set on any successful response, even when the
                            // carousel is null.
                            dateStoryEnter.text = it.loveStoryIntro.title
                        }
                        else -> {
                        }
                    }
                }
    }

    private fun showActionButton() {
        val menuIcon = ImageView(context)
        menuIcon.setImageResource(R.drawable.icon_personal_post)

        // Cancels any running animation, then grows the button from 0.32 scale and transparent to
        // full size and opaque over 200 ms.
        actionButton.backgroundTintList = ColorTintUtil.getColorAccentTint()
        actionButton.animate().cancel()
        actionButton.alpha = 0f
        actionButton.scaleX = 0.32f
        actionButton.scaleY = 0.32f
        actionButton.animate().scaleX(1.0f).scaleY(1.0f).alpha(1f).setDuration(200).start()

        //设置子按钮
        val icon41 = ImageView(context)
        icon41.setImageResource(R.drawable.fdt_icon)
        val icon42 = ImageView(context)
        icon42.setImageResource(R.drawable.fyh_icon)
        val iconText1 = TextView(context)
        val iconText2 = TextView(context)

        val builder41 = SubActionButton.Builder(context)
        builder41.setContentView(icon41)
        val icon41Btn = builder41.build()
        icon41Btn.backgroundTintList = ColorTintUtil.getColorTintFromColor(0xFFFFFF)
        iconText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        iconText1.setTextColor(Color.parseColor("#FFFFFF"))
        iconText1.maxLines = 1
        iconText1.ellipsize = TextUtils.TruncateAt.END
        iconText1.text = getString(R.string.dynamic)
        val builder42 = SubActionButton.Builder(context)
        builder42.setContentView(icon42)
        val icon42Btn = builder42.build()
        icon42Btn.backgroundTintList = ColorTintUtil.getColorTintFromColor(0xFFFFFF)
        iconText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        iconText2.setTextColor(Color.parseColor("#FFFFFF"))
        iconText2.maxLines = 1
        iconText2.ellipsize = TextUtils.TruncateAt.END
        iconText2.text = getString(R.string.date_list_title)

        //设置悬浮菜单
        floatMenu = FloatingActionMenu.Builder(context)
          .addSubActionView(icon41Btn)
          .addSubActionView(icon42Btn)
          .attachTo(actionButton)
          .build()

        onClick(icon41Btn) { ActionDynamicClick(this)(it) }
        onClick(icon42Btn) { ActionPartyClick(this)(it) }

        // Shows the full-screen background while the menu is open; clicking it closes the menu
        // through the handler set in initView.
        floatMenu!!.setStateChangeListener(object : FloatingActionMenu.MenuStateChangeListener {
            override fun onMenuOpened(menu: FloatingActionMenu) {
                actionButtonFullBg.visibility = View.VISIBLE
            }

            override fun onMenuClosed(menu: FloatingActionMenu) {
                actionButtonFullBg.visibility = View.GONE
            }
        })
    }

    /**
     * Loops endlessly by reporting Integer.MAX_VALUE items whenever data exists and wrapping
     * positions onto loveList.
     */
    inner class DateEnterAdapter : RecyclerView.Adapter<DateEnterViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        override fun getItemCount(): Int {
            return if (loveList.isEmpty()) {
                0
            } else {
                Integer.MAX_VALUE
            }
        }

        override fun onBindViewHolder(holder: DateEnterViewHolder, position: Int) {
            // Wraps the position onto the list: with 6 items, position 7 binds item 1.
            val goods = loveList[position % loveList.size]
            ImageLoader.displayImage(context!!, goods.cover, holder.dateImage)
            // The click handler is rebuilt on each bind, so it always carries the item currently
            // shown.
            onClick(holder.itemView) { DateStoryClickAction(this@IndexDynamicFragment, goods)(it) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DateEnterViewHolder {
            return DateEnterViewHolder(inflater.inflate(R.layout.item_date_enter, parent, false))
        }
    }

    /**
     * Holds the cover image view looked up once per inflated item.
     */
    class DateEnterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateImage: ImageView = itemView.findViewById(R.id.dateImage)
    }
}
