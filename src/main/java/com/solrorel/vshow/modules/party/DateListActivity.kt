/*
 * Shows a tabbed list of dates, with one DateChildFragment page per type fetched from the server,
 * under a filter bar of time, gender and area dropdown panels drawn over a full-screen layer.
 * onCreate wires the views, then starts requests that fill the page list and cache the time,
 * gender, province and city data the panels show later. clickPosition opens one panel at a time
 * and tracks it in clickPos. Confirming an area copies tempArea into area and passes sex, time and
 * area to every fragment's screen. Signing up stores the date id and callback, can pick and upload
 * a photo, then posts the application.
 */
package com.solrorel.vshow.modules.party

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.City
import com.solrorel.vshow.model.DateMapList
import com.solrorel.vshow.model.PartyTypeList
import com.solrorel.vshow.model.ProvinceCodeList
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.AlertDialog
import com.solrorel.vshow.widgets.PopLoading
import kotlinx.android.synthetic.main.activity_date_list.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * Several fields and methods are internal, so other code in the module, such as the click
 * listeners built by the adapters below, can read and change the filter state.
 */
class DateListActivity : RootActivity() {
    /**
     * Read from the "type" extra in onCreate; empty when that extra is absent.
     */
    private var type = ""
    /**
     * Page to show once the types load, from the "position" extra with a default of 0. It is
     * applied only if it is below the number of fragments.
     */
    private var initPos = 0
    private lateinit var pagerAdapter: FragmentPagerAdapter
    /**
     * Arrow icons for the right side of a filter label: selectDrawable while its panel is open,
     * unSelectDrawable otherwise. Every drawable here gets its bounds in initView, because
     * setCompoundDrawables needs bounds to draw at a size.
     */
    private lateinit var selectDrawable: Drawable
    internal lateinit var unSelectDrawable: Drawable
    internal lateinit var timeDrawable: Drawable
    private lateinit var genderDrawable: Drawable
    private lateinit var femaleDrawable: Drawable
    private lateinit var maleDrawable: Drawable
    private lateinit var areaDrawable: Drawable
    /**
     * Highlighted versions of the left icons above, used while the matching panel is open.
     */
    private lateinit var timeDrawableSel: Drawable
    private lateinit var genderDrawableSel: Drawable
    private lateinit var femaleDrawableSel: Drawable
    private lateinit var maleDrawableSel: Drawable
    private lateinit var areaDrawableSel: Drawable
    /**
     * Current time filter passed to each fragment's screen; this class only reads it.
     */
    internal var time = ""
    /**
     * Gender filter as a string. In showGenderIcon, "1" and "2" pick the male and female icons and
     * anything else picks the neutral one. selectOk converts it with toInt and uses 0 when it is
     * empty.
     */
    internal var sex = "0"
    /**
     * Confirmed area filter. Here only selectOk assigns it, and it is what the area label shows.
     */
    internal var area = ""
    /**
     * Area picked in the open panel but not yet confirmed. Opening the area panel, clearSelect and
     * tapping the layer all clear it, and only selectOk copies it into area.
     */
    internal var tempArea = ""
    /**
     * Options for the time and gender panels, replaced whole by each successful getDatas response.
     */
    private var timeList = ArrayList<DateMapList.MapData.MapValue>()
    private var genderList = ArrayList<DateMapList.MapData.MapValue>()
    /**
     * Provinces sorted for display with a placeholder at index 0, so a size of 1 means no real
     * provinces arrived and the area panel fetches again.
     */
    private var provinceList = ArrayList<ProvinceCodeList.Province>()
    /**
     * Raw city response body kept by getCity; the non-initial path parses its city_list object.
     */
    internal var cityJson = ""
    /**
     * Id and callback of the pending application. They are kept from signUp(dateId, ...) until
     * signUp(photo) succeeds, which clears both.
     */
    private var signUpDateId = ""
    private var signUpCallback: ((id: String) -> Unit)? = null
    /**
     * Pages backing the pager adapter, which reads this list directly; getPartyType rebuilds it in
     * place.
     */
    internal val fragments = ArrayList<DateChildFragment>()
    /**
     * Which filter panel is open: 0 time, 1 gender, 2 area, -1 none.
     */
    internal var clickPos = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_date_list)
        // The screen title falls back to a string resource; the local val named title holds the
        // "type" extra.
        title = intent.getStringExtra("title") ?: getString(R.string.date_list_title)
        val title = intent.getStringExtra("type")
        type = title ?: ""
        initPos = intent.getIntExtra("position", 0)

        // initView must run before the requests below, because their callbacks use the drawables
        // and lists it sets up. initViewPager must run before getPartyType, which calls
        // notifyDataSetChanged on pagerAdapter.
        initView()
        initViewPager()
        getPartyType()
        // These loads pass isInit true, so they show no loading popup and only cache data. getCity
        // with an empty province code keeps the raw cities without building an adapter.
        getDatas(true)
        getProvince(true)
        getCity(true, "")

        // Paired with the removal in onDestroy.
        PressEffectUtil.addPressEffect(dateBack)
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(dateBack)
    }

    private fun getPartyType() {
        // Asks user/info for date_type_list and builds one page per returned type; on an error
        // code the existing pages stay.
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("date_type_list"))
            .start(PartyTypeList::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // Clearing before refilling makes a repeat response replace the pages instead
                    // of appending to them.
                    fragments.clear()
                    it.dateTypeList?.forEach { dt ->
                        val frag = DateChildFragment()
                        frag.setTitle(dt.name)
                        val bd = Bundle()
                        // The fragment reads its type key from arguments. Its title comes from
                        // setTitle and feeds getPageTitle.
                        bd.putString("type", dt.key)
                        frag.arguments = bd
                        fragments.add(frag)
                    }
                    // Makes the pager drop and re-add its pages for the new list.
                    pagerAdapter.notifyDataSetChanged()
                    // The offscreen limit equals the page count, so every page stays attached
                    // instead of being destroyed when off screen.
                    dateViewPager.setOffscreenPageLimit(fragments.size)
                    // Example: position 2 with three types opens the third page; position 3 with
                    // three types leaves the pager where it is.
                    if (initPos < fragments.size) dateViewPager.currentItem = initPos
                }
            }
    }

    /**
     * Stores the date id and callback first, because the photo path finishes later through
     * onActivityResult and the upload. Without a photo it applies at once with an empty photos
     * value.
     */
    fun signUp(dateId: String, selectPhoto: Boolean, callback: (dateId: String) -> Unit) {
        signUpDateId = dateId
        signUpCallback = callback
        if (selectPhoto) {
            PermissionUtil.requestPermissions(
                R.string.select_photo_permission_denied_hint,
                ActivityPermissionRequest.SELECT_PHOTO
            ) {
                if (it) {
                    // The camera option appears only while AVChatStatusManager.isIdle is true.
                    // Single selection means at most one image comes back.
                    PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .isCamera(AVChatStatusManager.isIdle)
                        .imageEngine(GlideEngine.createGlideEngine())
                        .theme(R.style.picture_default_style_vshow)
                        .isAndroidQTransform(false)
                        .selectionMode(PictureConfig.SINGLE)
                        .isPreviewEggs(false)
                        .isPageStrategy(false)
                        .forResult(39)
                }
            }
        } else {
            signUp("")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All three conditions must hold; a cancelled picker or another request code is ignored.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == 39) {
            val selectList = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
            // An empty selection does nothing, so no loading popup is shown.
            if (selectList.isNotEmpty()) {
                // This method does not dismiss the popup it shows here. DateUploadCallback gets
                // this activity along with the upload of the selected files.
                PopLoading.show(this)
                UploadTaskManager.getInstance()
                    .addTask(UploadTask2(selectList), DateUploadCallback(this))
            }
        }
    }


    /**
     * Moves the top line below the status bar, loads and sizes every filter icon, and gives each
     * list a vertical layout manager. It also wires the click handlers for the back button, the
     * filters and the area panel.
     */
    private fun initView() {
        (topLine.layoutParams as ConstraintLayout.LayoutParams).topMargin = ScreenUtil.statusBarHeight

        //sel
        selectDrawable = ContextCompat.getDrawable(this, R.drawable.icon_qsz_up)!!
        //unsel
        unSelectDrawable = ContextCompat.getDrawable(this, R.drawable.icon_qsz_down)!!
        //unsel
        timeDrawable = ContextCompat.getDrawable(this, R.drawable.ic_dt_shijian)!!
        genderDrawable = ContextCompat.getDrawable(this, R.drawable.ic_dt_xingbie)!!
        femaleDrawable = ContextCompat.getDrawable(this, R.drawable.icon_female_sx)!!
        maleDrawable = ContextCompat.getDrawable(this, R.drawable.icon_male_sx)!!
        areaDrawable = ContextCompat.getDrawable(this, R.drawable.ic_dt_diqu)!!
        //sel
        timeDrawableSel = ContextCompat.getDrawable(this, R.drawable.ic_dt_shijian_sel)!!
        genderDrawableSel = ContextCompat.getDrawable(this, R.drawable.ic_dt_xingbie_sel)!!
        femaleDrawableSel = ContextCompat.getDrawable(this, R.drawable.icon_female_sel)!!
        maleDrawableSel = ContextCompat.getDrawable(this, R.drawable.icon_male_sel)!!
        areaDrawableSel = ContextCompat.getDrawable(this, R.drawable.ic_dt_diqu_sel)!!
        // setCompoundDrawables draws each drawable at its current bounds, so each one is sized to
        // its intrinsic width and height here. Without this step the icons would have empty
        // bounds.
        selectDrawable.setBounds(
            0,
            0,
            selectDrawable.intrinsicWidth,
            selectDrawable.intrinsicHeight
        )
        unSelectDrawable.setBounds(
            0,
            0,
            unSelectDrawable.intrinsicWidth,
            unSelectDrawable.intrinsicHeight
        )
        timeDrawable.setBounds(0, 0, timeDrawable.intrinsicWidth, timeDrawable.intrinsicHeight)
        genderDrawable.setBounds(
            0,
            0,
            genderDrawable.intrinsicWidth,
            genderDrawable.intrinsicHeight
        )
        femaleDrawable.setBounds(
            0,
            0,
            femaleDrawable.intrinsicWidth,
            femaleDrawable.intrinsicHeight
        )
        maleDrawable.setBounds(0, 0, maleDrawable.intrinsicWidth, maleDrawable.intrinsicHeight)
        areaDrawable.setBounds(0, 0, areaDrawable.intrinsicWidth, areaDrawable.intrinsicHeight)
        timeDrawableSel.setBounds(
            0,
            0,
            timeDrawableSel.intrinsicWidth,
            timeDrawableSel.intrinsicHeight
        )
        genderDrawableSel.setBounds(
            0,
            0,
            genderDrawableSel.intrinsicWidth,
            genderDrawableSel.intrinsicHeight
        )
        femaleDrawableSel.setBounds(
            0,
            0,
            femaleDrawableSel.intrinsicWidth,
            femaleDrawableSel.intrinsicHeight
        )
        maleDrawableSel.setBounds(
            0,
            0,
            maleDrawableSel.intrinsicWidth,
            maleDrawableSel.intrinsicHeight
        )
        areaDrawableSel.setBounds(
            0,
            0,
            areaDrawableSel.intrinsicWidth,
            areaDrawableSel.intrinsicHeight
        )

        // singleList serves both the time and gender panels; leftList and rightList hold the
        // provinces and cities of the area panel.
        singleList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        leftList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rightList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        dateBack.onClick {
            // finishAfterTransition lets a shared-element exit transition play before the activity
            // closes.
            finishAfterTransition()
        }
        actionButton.onClick(IdentityClickListener(this))
        dateTimeClick.onClick {
            clickPosition(0)
        }
        dateSexClick.onClick {
            clickPosition(1)
        }
        dateAreaClick.onClick {
            clickPosition(2)
        }
        clearSelect.onClick {
            // Drops the unconfirmed area and resets the lists to the full province list with no
            // cities. A size above 1 means real provinces exist beyond the placeholder; otherwise
            // they are fetched again.
            tempArea = ""
            if (provinceList.isNotEmpty() && provinceList.size > 1) {
                leftList.adapter = ProvinceAdapter(provinceList)
                rightList.adapter = CityAdapter(ArrayList())
            } else {
                getProvince(false)
            }
        }
        twoListLayout.onClick(EmptyClickListener)
        selectOk.onClick {
            datePopLayout.visibility = View.GONE
            // Filters are reapplied only when a new area was picked and it differs from the label.
            // Example: the label shows X and tempArea is X, so the fragments are not screened
            // again. If tempArea is Y, area becomes Y and every fragment is screened.
            if (tempArea.isNotEmpty()) {
                if (dateArea.text.toString() != tempArea) {
                    area = tempArea
                    fragments.forEach { frag ->
                        frag.screen(
                            if (sex.isNotEmpty()) sex.toInt() else 0,
                            time,
                            area
                        )
                    }
                }
            }
            // The label keeps its resource text until an area is confirmed.
            if (area.isNotEmpty()) {
                dateArea.text = area
            }
            // Returns the area label to its closed look.
            dateArea.setTextColor(ContextCompat.getColor(this, R.color.mediumTextColor))
            dateArea.setCompoundDrawables(areaDrawable, null, unSelectDrawable, null)
            dateArea.typeface = Typeface.DEFAULT
            twoListLayout.visibility = View.GONE
            clearSelect.visibility = View.GONE
            selectOk.visibility = View.GONE
        }

        //top filter projection layer listener
        datePopLayout.onClick {
            // Closes whichever panel is open, restores all three labels to their closed look, and
            // discards the unconfirmed area without applying it.
            datePopLayout.visibility = View.GONE
            dateTime.setTextColor(ContextCompat.getColor(this, R.color.mediumTextColor))
            dateSex.setTextColor(ContextCompat.getColor(this, R.color.mediumTextColor))
            dateArea.setTextColor(ContextCompat.getColor(this, R.color.mediumTextColor))
            dateTime.setCompoundDrawables(timeDrawable, null, unSelectDrawable, null)
            // showGenderIcon picks the closed icon that matches the current sex.
            showGenderIcon(false)
            dateArea.setCompoundDrawables(areaDrawable, null, unSelectDrawable, null)
            dateTime.typeface = Typeface.DEFAULT
            dateSex.typeface = Typeface.DEFAULT
            dateArea.typeface = Typeface.DEFAULT
            tempArea = ""
            singleList.visibility = View.GONE
            twoListLayout.visibility = View.GONE
            clearSelect.visibility = View.GONE
            selectOk.visibility = View.GONE
            clickPos = -1
        }
    }

    private fun initViewPager() {
        // fragments is still empty here, so the offscreen limit set now is replaced in
        // getPartyType once pages exist.
        dateViewPager.setNestedScrollingEnabled(true)
        dateViewPager.setOffscreenPageLimit(fragments.size)
        dateViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            private var position = 0
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                when (state) {
                    ViewPager.SCROLL_STATE_DRAGGING -> {
                        position = dateViewPager.currentItem
                    }
                    ViewPager.SCROLL_STATE_IDLE -> {
                        if (dateViewPager.currentItem != position) {
                            position = dateViewPager.currentItem
                        }
                    }
                    else -> {
                    }
                }
            }
        })
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed. The other
        // pages stop at STARTED even though the offscreen limit keeps them attached.
        pagerAdapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): DateChildFragment {
                // Pages come straight from fragments. The list must not change size between a
                // notifyDataSetChanged call and the pager's next update, or ViewPager throws.
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return fragments[position].title
            }

            override fun getItemPosition(`object`: Any): Int {
                // Returning POSITION_NONE for every page makes notifyDataSetChanged remove and
                // re-add all of them, which is how a new fragments list replaces the old one.
                return PagerAdapter.POSITION_NONE
            }

            // Each fragment instance gets its own id, so a fragment already in the manager under
            // an older tag is not reattached in place of the one from the list.
            override fun getItemId(position: Int): Long {
                return System.identityHashCode(fragments[position]).toLong()
            }
        }
        dateViewPager.adapter = pagerAdapter
        try {
            // Reaches into TabLayout's child views: child 0 is the tab strip, and each tab is a
            // LinearLayout whose child 1 is taken as the title TextView. If a tab is missing or
            // the hierarchy differs, a cast fails and the style is simply not applied.
            val barMainLayout = tabLayout.getChildAt(0)
            val barTabLayout = (barMainLayout as LinearLayout).getChildAt(0)
            val barTitleLayout = (barTabLayout as LinearLayout).getChildAt(1)
            TextViewCompat.setTextAppearance(barTitleLayout as TextView, R.style.HomePageTabLayoutTextAppearance)
        } catch (e: Exception) {
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                dateViewPager.currentItem = tab.position
                // The selected tab gets the selected appearance, and onTabUnselected below
                // switches the previous tab back.
                try {
                    val barMainLayout = tabLayout.getChildAt(0)
                    val barTabLayout = (barMainLayout as LinearLayout).getChildAt(tab.position)
                    val barTitleLayout = (barTabLayout as LinearLayout).getChildAt(1)
                    TextViewCompat.setTextAppearance(barTitleLayout as TextView, R.style.HomePageTabLayoutTextAppearance)
                } catch (e: Exception) {
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                try {
                    val barMainLayout = tabLayout.getChildAt(0)
                    val barTabLayout = (barMainLayout as LinearLayout).getChildAt(tab.position)
                    val barTitleLayout = (barTabLayout as LinearLayout).getChildAt(1)
                    TextViewCompat.setTextAppearance(barTitleLayout as TextView, R.style.HomePageTabLayoutTextAppearanceUnsel)
                } catch (e: Exception) {
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        // With autoRefresh true, the tabs follow later notifyDataSetChanged calls, which is how
        // the types loaded in getPartyType become tabs.
        tabLayout.setupWithViewPager(dateViewPager, true)
        // Starts on the first page; getPartyType may move to initPos later.
        dateViewPager.currentItem = 0
    }

    /**
     * With isInit true it loads silently at startup. With false it shows a popup and, on success,
     * fills singleList if the panel that asked is still open.
     */
    private fun getDatas(isInit: Boolean) {
        if (!isInit) PopLoading.show(this)
        post(this, "date/map-list")
            .start(DateMapList::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // Both lists are replaced even when empty, so an empty map makes the next
                    // panel open fetch again.
                    timeList = it.data.time_map
                    genderList = it.data.gender_map
                    if (!isInit) {
                        // clickPos is checked here rather than at the call, because clickPosition
                        // sets it only after starting the request.
                        if (clickPos == 0 && timeList.isNotEmpty()) {
                            singleList.adapter = TextAdapter(timeList)
                        } else if (clickPos == 1 && genderList.isNotEmpty()) {
                            singleList.adapter = TextAdapter(genderList)
                        }
                    }
                }
                // Dismissed on success and on error alike.
                PopLoading.dismiss(this)
            }
    }

    /**
     * Loads the provinces for the user's country. The area panel reads provinceList and fetches
     * again while it holds at most the placeholder.
     */
    private fun getProvince(isInit: Boolean) {
        if (!isInit) PopLoading.show(this)
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("province_list"))
            .addParam("country", PreferencesManager.userCountry)
            .start(ProvinceCodeList::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    provinceList.clear()
                    // Sorting happens before the placeholder is inserted, so the placeholder stays
                    // first.
                    val tList = it.provinceList.sortedWith(ProvinceCharComparator())
                    provinceList.addAll(tList)
                    // Placeholder row with id 0 and the area label text; all its other string
                    // fields are empty.
                    provinceList.add(
                        0, ProvinceCodeList.Province(
                            0, getString(R.string.date_list_area),
                            "", "", "", "", "", "", "", "", ""
                        )
                    )
                    // At startup only the list is cached; the area panel builds the adapters when
                    // it opens.
                    if (!isInit) {
                        leftList.adapter = ProvinceAdapter(provinceList)
                        rightList.adapter = CityAdapter(ArrayList())
                    }
                }
                PopLoading.dismiss(this)
            }
    }

    /**
     * Fetches the city lists of every province in the user's country at once. provinceCode only
     * selects which array to show, and it is ignored when isInit is true.
     */
    internal fun getCity(isInit: Boolean, provinceCode: String) {
        if (!isInit) PopLoading.show(this)
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("city_list"))
            .addParam("country", PreferencesManager.userCountry)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // The raw body is kept even at startup, though only the non-initial path
                    // parses it here.
                    cityJson = it.value
                    if (!isInit) {
                        val gson = Gson()
                        val cityListType = object : TypeToken<ArrayList<City>>() {}.type
                        // The city_list key must be present in the cached response. optJSONObject
                        // returns null for a missing key, and the !! then throws. A province code
                        // with no entry gets an empty city list.
                        val jsonObj = JSONObject(cityJson).optJSONObject("city_list")!!
                        //based on its province code, gets city list.
                        val arrayCity = jsonObj.optJSONArray(provinceCode) ?: JSONArray()
                        // Gson with the TypeToken builds an ArrayList<City> from the province's
                        // JSON array. An empty array gives an empty list and an empty right
                        // column.
                        val cityList = gson.fromJson<ArrayList<City>>(
                            arrayCity.toString(), cityListType
                        )
                        // A new adapter resets the city highlight, since selPos starts at -1.
                        rightList.adapter = CityAdapter(cityList)
                    }
                }
                PopLoading.dismiss(this)
            }
    }

    /**
     * Applies for the date held in signUpDateId with the given photo value, which is empty when no
     * photo was chosen.
     */
    internal fun signUp(photo: String) {
        PopLoading.show(this)
        post(this, "date/apply")
            .addParam("id", signUpDateId)
            .addParam("photos", photo)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // On success the dialog shows, the stored callback runs with the id, and then
                    // both are cleared so a later response cannot run it twice. On failure they
                    // stay set.
                    AlertDialog.Builder(this)
                        .setTitle(R.string.sign_up_success)
                        .setMessage(R.string.sign_up_success_hint).setMessageGravity(Gravity.CENTER)
                        .build().show()
                    signUpCallback?.invoke(signUpDateId)
                    signUpDateId = ""
                    signUpCallback = null
                }
                PopLoading.dismiss(this)
            }
    }

    /**
     * Handles a tap on a filter header. If any panel is open, any tap first closes every panel and
     * returns. Example: with clickPos 0, tapping area resets all labels and sets clickPos to -1;
     * tapping area again opens the area panel with clickPos 2.
     */
    private fun clickPosition(position: Int) {
        if (clickPos != -1) {
            datePopLayout.visibility = View.GONE
            dateTime.setTextColor(ContextCompat.getColor(this, R.color.mediumTextColor))
            dateSex.setTextColor(ContextCompat.getColor(this, R.color.mediumTextColor))
            dateArea.setTextColor(ContextCompat.getColor(this, R.color.mediumTextColor))
            dateTime.setCompoundDrawables(timeDrawable, null, unSelectDrawable, null)
            showGenderIcon(false)
            dateArea.setCompoundDrawables(areaDrawable, null, unSelectDrawable, null)
            dateTime.typeface = Typeface.DEFAULT
            dateSex.typeface = Typeface.DEFAULT
            dateArea.typeface = Typeface.DEFAULT
            singleList.visibility = View.GONE
            twoListLayout.visibility = View.GONE
            clearSelect.visibility = View.GONE
            selectOk.visibility = View.GONE
            clickPos = -1
            return
        }
        when (position) {
            //0: time 1: sex 2: area zone
            0 -> {
                // Opens the time panel from cached options, or requests them; getDatas fills
                // singleList later if clickPos is then 0.
                if (clickPos != position) {
                    dateTime.setTextColor(ContextCompat.getColor(this, R.color.purple_text_color))
                    dateTime.setCompoundDrawables(timeDrawableSel, null, selectDrawable, null)
                    dateTime.typeface = Typeface.DEFAULT_BOLD
                    singleList.visibility = View.VISIBLE
                    if (timeList.isNotEmpty()) {
                        singleList.adapter = TextAdapter(timeList)
                    } else {
                        getDatas(false)
                    }
                } else {
                    dateTime.setTextColor(ContextCompat.getColor(this, R.color.mediumTextColor))
                    dateTime.setCompoundDrawables(timeDrawable, null, unSelectDrawable, null)
                    dateTime.typeface = Typeface.DEFAULT
                    singleList.visibility = View.GONE
                }
            }
            1 -> {
                // Same flow for gender; the left icon follows the current sex through
                // showGenderIcon.
                if (clickPos != position) {
                    dateSex.setTextColor(ContextCompat.getColor(this, R.color.purple_text_color))
                    showGenderIcon(true)
                    dateSex.typeface = Typeface.DEFAULT_BOLD
                    singleList.visibility = View.VISIBLE
                    if (genderList.isNotEmpty()) {
                        singleList.adapter = TextAdapter(genderList)
                    } else {
                        getDatas(false)
                    }
                } else {
                    dateSex.setTextColor(ContextCompat.getColor(this, R.color.mediumTextColor))
                    showGenderIcon(false)
                    dateSex.typeface = Typeface.DEFAULT
                    singleList.visibility = View.GONE
                }
            }
            2 -> {
                if (clickPos != position) {
                    // A newly opened area panel starts with no pending pick, so an earlier
                    // unconfirmed choice is dropped.
                    tempArea = ""
                    dateArea.setTextColor(ContextCompat.getColor(this, R.color.purple_text_color))
                    dateArea.setCompoundDrawables(areaDrawableSel, null, selectDrawable, null)
                    dateArea.typeface = Typeface.DEFAULT_BOLD
                    twoListLayout.visibility = View.VISIBLE
                    clearSelect.visibility = View.VISIBLE
                    selectOk.visibility = View.VISIBLE
                    // A size above 1 means real provinces exist beyond the placeholder; otherwise
                    // they are fetched, and getProvince builds the adapters.
                    if (provinceList.isNotEmpty() && provinceList.size > 1) {
                        leftList.adapter = ProvinceAdapter(provinceList)
                        rightList.adapter = CityAdapter(ArrayList())
                    } else {
                        getProvince(false)
                    }
                } else {
                    dateArea.setTextColor(ContextCompat.getColor(this, R.color.mediumTextColor))
                    dateArea.setCompoundDrawables(areaDrawable, null, unSelectDrawable, null)
                    dateArea.typeface = Typeface.DEFAULT
                    twoListLayout.visibility = View.GONE
                    clearSelect.visibility = View.GONE
                    selectOk.visibility = View.GONE
                }
            }
        }
        // clickPos changes only after the branch above, so a getDatas callback that arrives after
        // this point sees the new panel.
        if (clickPos != position) {
            datePopLayout.visibility = View.VISIBLE
            clickPos = position
        } else {
            datePopLayout.visibility = View.GONE
            clickPos = -1
        }
    }

    /**
     * Chooses the left icon from sex and the right arrow from isSelect. Example: sex "2" with
     * isSelect true shows femaleDrawableSel and selectDrawable; the default "0" shows the neutral
     * gender icon.
     */
    internal fun showGenderIcon(isSelect: Boolean) {
        when (sex) {
            "2" -> dateSex.setCompoundDrawables(
                if (isSelect) femaleDrawableSel else femaleDrawable,
                null,
                if (isSelect) selectDrawable else unSelectDrawable,
                null
            )
            "1" -> dateSex.setCompoundDrawables(
                if (isSelect) maleDrawableSel else maleDrawable,
                null,
                if (isSelect) selectDrawable else unSelectDrawable,
                null
            )
            else -> dateSex.setCompoundDrawables(
                if (isSelect) genderDrawableSel else genderDrawable,
                null,
                if (isSelect) selectDrawable else unSelectDrawable,
                null
            )
        }
    }

    /**
     * Lists time or gender options. selPos marks the highlighted row, with -1 for none, and
     * activity gives the row's click listener access to this screen.
     */
    inner class TextAdapter(val dataList: ArrayList<DateMapList.MapData.MapValue>) : RecyclerView.Adapter<TextViewHolder>() {
        var selPos = -1
        val activity = this@DateListActivity
        private val inflater: LayoutInflater = LayoutInflater.from(this@DateListActivity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
            return TextViewHolder(inflater.inflate(R.layout.item_text, parent, false))
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
            holder.textView.text = dataList[position].name
            if (selPos == position) {
                holder.textView.setTextColor(ContextCompat.getColor(this@DateListActivity, R.color.purple_text_color))
                holder.textView.typeface = Typeface.DEFAULT_BOLD
            } else {
                holder.textView.setTextColor(ContextCompat.getColor(this@DateListActivity, R.color.primaryTextColor))
                holder.textView.typeface = Typeface.DEFAULT
            }
            // Each bind attaches a new TextClickListener with this adapter and the row's current
            // position, so a recycled row reports its new position.
            holder.itemView.onClick(TextClickListener(this, position))
        }
    }

    /**
     * Shared by all three adapters; every row inflates item_text, which must contain a TextView
     * with id text.
     */
    inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.text)
    }

    /**
     * Uses the same row layout and highlight rule as TextAdapter, for provinces; clicks go to
     * ProvinceClickListener with the row position.
     */
    inner class ProvinceAdapter(val dataList: ArrayList<ProvinceCodeList.Province>) : RecyclerView.Adapter<TextViewHolder>() {
        var selPos = -1
        val activity = this@DateListActivity
        private val inflater: LayoutInflater = LayoutInflater.from(this@DateListActivity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
            return TextViewHolder(inflater.inflate(R.layout.item_text, parent, false))
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
            holder.textView.text = dataList[position].name
            if (selPos == position) {
                holder.textView.setTextColor(ContextCompat.getColor(this@DateListActivity, R.color.purple_text_color))
                holder.textView.typeface = Typeface.DEFAULT_BOLD
            } else {
                holder.textView.setTextColor(ContextCompat.getColor(this@DateListActivity, R.color.primaryTextColor))
                holder.textView.typeface = Typeface.DEFAULT
            }
            holder.itemView.onClick(ProvinceClickListener(this, position))
        }
    }

    /**
     * Cities of one province. A fresh empty instance is set whenever the province list is shown
     * again.
     */
    inner class CityAdapter(val dataList: ArrayList<City>) : RecyclerView.Adapter<TextViewHolder>() {
        var selPos = -1
        val activity = this@DateListActivity
        private val inflater: LayoutInflater = LayoutInflater.from(this@DateListActivity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
            return TextViewHolder(inflater.inflate(R.layout.item_text, parent, false))
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
            holder.textView.text = dataList[position].name
            // The highlighted row gets the purple bold style and every other row the primary
            // regular style, so recycled rows never keep an old highlight.
            if (selPos == position) {
                holder.textView.setTextColor(ContextCompat.getColor(this@DateListActivity, R.color.purple_text_color))
                holder.textView.typeface = Typeface.DEFAULT_BOLD
            } else {
                holder.textView.setTextColor(ContextCompat.getColor(this@DateListActivity, R.color.primaryTextColor))
                holder.textView.typeface = Typeface.DEFAULT
            }
            holder.itemView.onClick(CityClickListener(this, position))
        }
    }
}
