/*
 * Lets the user pick a place on a Baidu map and returns it to the caller. Once location permission
 * is granted, a location fix centers the map and starts a nearby POI search, and the results fill
 * the list. Tapping the map moves the marker and searches around the tapped point. Tapping a row
 * selects it, moves the marker there and centers the map without searching again. searchByNear
 * remembers the last searched point, so a later keyword search reuses it. The OK button reads the
 * chosen row from resultList at selPosition.
 */
package com.solrorel.vshow.modules.party

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ZoomControls

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.channellibrary.model.PoiSearchResult
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.net.location.PoiSearchManager
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import kotlinx.android.synthetic.main.activity_select_point.*

class SelectPointOnMapViewActivity : RootActivity() {
    // Created in initView and set to null in onDestroy. The location callback checks for null
    // before using it, but the lifecycle methods assume it exists.
    var bdMapView: MapView? = null

    // Last point passed to searchByNear. The search button and the keyboard search action search
    // around it again; it is 0.0 until the first search runs.
    private var latitude = 0.0
    private var longitude = 0.0

    // Visible window height at the last keyboard change; 0 means no layout has been measured yet.
    var rootViewVisibleHeight: Int = 0

    private lateinit var adapter: NearLocalAdapter
    // One client serves the activity's whole lifetime; onDestroy stops it, and restart() reuses
    // the listener that startLocation registered.
    val locationClient = LocationClient(this)
    // The adapter reads this same list object, so search results are copied into it rather than
    // replacing it.
    var resultList = arrayListOf<PoiSearchResult>()
    private var province = ""
    private var city = ""
    // Used whenever the search box is blank; onCreate overrides it with the "keyword" extra if one
    // is given.
    private var defaultKeyword = "约会"
    // Index into resultList of the chosen row, or -1 for none. It is reset on every new result set
    // so an old index cannot point into new data.
    var selPosition = -1
    // Keeps startLocation from registering a second listener; the re-locate button restarts the
    // client instead.
    private var locationStarted = false
    // A single marker is reused: setMapOverlay repositions it after clearing the map, so at most
    // one marker shows at a time.
    private val bitmap: BitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.zb_icon)
    private val options: MarkerOptions = MarkerOptions()
            .icon(bitmap)
            .draggable(true)
            .animateType(MarkerOptions.MarkerAnimateType.jump)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_point)
        defaultKeyword = intent.getStringExtra("keyword") ?: "约会"
        initView()
        PressEffectUtil.addPressEffect(backView, okView, searchButton, searchReLocal)
    }

    override fun onPause() {
        super.onPause()
        // MapView needs the activity's pause and resume forwarded to it.
        bdMapView!!.onPause()
    }

    override fun onResume() {
        super.onResume()
        bdMapView!!.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Location updates stop before the map is destroyed and the reference cleared; a late fix
        // then finds bdMapView null and does nothing.
        locationClient.stop()
        bdMapView!!.map.isMyLocationEnabled = false
        bdMapView!!.onDestroy()
        bdMapView = null
        PressEffectUtil.removePressEffect(backView, okView, searchButton, searchReLocal)
    }

    private fun initView() {
        (topLine.layoutParams as ConstraintLayout.LayoutParams).topMargin = ScreenUtil.statusBarHeight
        bdMapView = MapView(this)
        // Map height is the screen height minus 222dp plus the status bar. For example, a 2340px
        // screen at density 3 with a 72px status bar gives 2340 - 666 + 72 = 1746px.
        val mapViewLayoutParams = FrameLayout.LayoutParams(ScreenUtil.screenWidth, ScreenUtil.screenHeight-ScreenUtil.dp2px(222)+ScreenUtil.statusBarHeight)
        mapView.addView(bdMapView, mapViewLayoutParams)
        searchResultList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        searchResultList.setEnablePullToRefresh(false)
        searchResultList.setEnableLoadMore(false)
        adapter = NearLocalAdapter()
        searchResultList.adapter = adapter
        bdMapView!!.let {
            val mBaiduMap = it.map
            mBaiduMap.isMyLocationEnabled = true
            //隐藏百度的LOGO
            val child = it.getChildAt(1)
            // Only the child at index 1 is hidden, and only when it is an ImageView or
            // ZoomControls.
            if (child != null && (child is ImageView || child is ZoomControls)) {
                child.visibility = View.INVISIBLE
            }
            //比例尺控件
            it.showScaleControl(false)
            //隐藏缩放控件
            it.showZoomControls(false)
        }
        // Location starts only if permission is granted; if it is denied, no fix arrives and the
        // list stays empty until the user searches.
        PermissionUtil.requestPermissions(R.string.select_local_permission_denied_hint,
                ActivityPermissionRequest.LOCATION) { granted ->
            if (granted) {
                startLocation()
            }
        }
        backView.onClick {
            finishAfterTransition()
        }
        okView.onClick {
            // With no row selected, the activity finishes without calling setResult, so the caller
            // receives the default RESULT_CANCELED.
            if (selPosition >= 0) {
                setResult(Activity.RESULT_OK, Intent()
                        .putExtra("address", resultList[selPosition].address)
                        .putExtra("name", resultList[selPosition].name)
                        .putExtra("province", province)
                        .putExtra("city", city)
                        .putExtra("latitude", resultList[selPosition].latitude)
                        .putExtra("longitude", resultList[selPosition].longitude))
            }
            finishAfterTransition()
        }
        searchReLocal.onClick {
            PermissionUtil.requestPermissions(R.string.select_local_permission_denied_hint,
                    ActivityPermissionRequest.LOCATION) { granted ->
                if (granted) {
                    // Restarting reuses the listener registered at startup, so a new fix recenters
                    // the map and searches again. If location never started, it is set up now.
                    if (locationStarted) locationClient.restart() else startLocation()
                }
            }
        }
        // Taps on map POIs are ignored; a plain tap moves the marker and searches around the
        // tapped point.
        bdMapView!!.map.setOnMapClickListener(object:BaiduMap.OnMapClickListener{
            override fun onMapPoiClick(poi: MapPoi?) {

            }

            override fun onMapClick(latLng: LatLng?) {
                setMapOverlay(latLng!!,true)
            }

        })
        searchButton.onClick {
            val content = et_content.text.toString().trim()
            // The button needs non-blank text, but the keyboard search action below searches even
            // when the box is blank, falling back to defaultKeyword.
            if(content.isNotEmpty()){
                searchByNear(latitude,longitude)
            }
        }
        et_content.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchByNear(latitude,longitude)
                    return true
                }
                return false
            }
        })
        val decorView = window.decorView
        // Detects the soft keyboard from changes in visible height. For example, if the first
        // layout records 2200 and the keyboard opens to 1400, the drop of 800 exceeds 200, so
        // after 100ms the bottom margin becomes 240dp and 1400 is stored. On closing, 2200 - 1400
        // = 800, so focus is cleared and the margin returns to 0. Changes of 200 or less are
        // ignored and leave the stored height unchanged.
        decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val rect = Rect()
                decorView.getWindowVisibleDisplayFrame(rect)
                // 计算出可见屏幕的高度
                val displayHeight = rect.height()
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = displayHeight
                    return
                }
                // 根据显示高度是否变化判断键盘的显示和隐藏
                if (rootViewVisibleHeight == displayHeight) {
                    return
                }
                // 算出键盘高度
                val keyboardHeight = rootViewVisibleHeight - displayHeight
                // 显示键盘时的布局
                if (keyboardHeight > 200) {
                    rootLayout.postDelayed({
                        var layoutParams = rootLayout.layoutParams as FrameLayout.LayoutParams
                        layoutParams.bottomMargin = ScreenUtil.dp2px(240)
                        rootLayout.requestLayout()
                    }, 100)
                    rootViewVisibleHeight = displayHeight
                    return
                }
                // 隐藏键盘的时候布局
                if (displayHeight - rootViewVisibleHeight > 200) {
                    rootLayout.postDelayed({
                        et_content.clearFocus()
                        rootLayout.requestLayout()
                        var layoutParams = rootLayout.layoutParams as FrameLayout.LayoutParams
                        layoutParams.bottomMargin = 0
                    }, 100)
                    rootViewVisibleHeight = displayHeight
                }
            }
        })

    }

    // Coordinates are requested as bd09ll, the type the map and LatLng use here. Each fix updates
    // the my-location dot, recenters the map and runs a search, which replaces the list and clears
    // the selection.
    private fun startLocation() {
        locationStarted = true
        val option = LocationClientOption()
        option.openGps = true // 打开gps
        option.coorType = "bd09ll" // 设置坐标类型
        option.setIsNeedAddress(true)
        locationClient.locOption = option
        locationClient.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation?) {
                location?.let {
                    if (bdMapView != null) {
                        val locData = MyLocationData.Builder()
                                .accuracy(it.radius)
                                .direction(it.direction).latitude(it.latitude).longitude(it.longitude)
                                .build()
                        bdMapView!!.map.setMyLocationData(locData)
                        setMapCenPoint(LatLng(it.latitude, it.longitude))
                        searchByNear(it.latitude,it.longitude)
                    }
                }
            }
        })
        locationClient.start()
    }

    /**
     * 设置地图中心点
     */
    fun setMapCenPoint(point: LatLng) {
        // Zoom 18 is applied on every recenter, so any zoom the user has set is replaced.
        val builder = MapStatus.Builder()
        builder.target(point).zoom(18.0f)
        bdMapView!!.map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
    }

    // clear() removes every overlay before the marker is added. Map taps pass isRefresh true to
    // search the new point; list rows pass false so the list being chosen from is not replaced.
    fun setMapOverlay(point: LatLng,isRefresh:Boolean) {
        options.position(point)
        bdMapView!!.map.clear()
        bdMapView!!.map.addOverlay(options)
        if(isRefresh){
            searchByNear(point.latitude,point.longitude)
        }
    }

    // Stores the point for later keyword searches and then searches asynchronously. The callback
    // replaces the results and resets the selection. The keyboard is hidden right away rather than
    // after the results arrive.
    fun searchByNear(latitude: Double, longitude: Double) {
        val word: String = et_content.text.toString()
        val keyword = if (word.trim().isEmpty()) defaultKeyword else word.trim()
        this.latitude = latitude
        this.longitude = longitude
        PoiSearchManager.getPoiResult(keyword, "", latitude, longitude) {
            resultList.clear()
            resultList.addAll(it)
            selPosition = -1
            adapter.notifyDataSetChanged()
        }
        val imm = getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(et_content.windowToken, 0)
    }

    // Draws resultList. The row matching selPosition shows a checked box, and the others are
    // unchecked on each bind.
    private inner class NearLocalAdapter : RecyclerView.Adapter<NearLocalViewHolder>() {
        private val inflater = LayoutInflater.from(this@SelectPointOnMapViewActivity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NearLocalViewHolder(inflater.inflate(
                R.layout.item_near_local_mapview, parent, false))

        override fun getItemCount() = resultList.size

        override fun onBindViewHolder(holder: NearLocalViewHolder, position: Int) {
            holder.itemNearLocalName.text = resultList[position].name
            holder.itemNearLocalCode.text = resultList[position].address
            holder.itemNearLocalCode.visibility = View.VISIBLE
            holder.itemNearLocalSel.visibility = View.VISIBLE
            holder.itemNearLocalSel.isChecked = position == selPosition
            // The listener captures the position from bind time. notifyDataSetChanged rebinds
            // every row, so the previously checked row clears and the new one stays checked.
            holder.itemView.onClick {
                selPosition = position
                holder.itemNearLocalSel.isChecked = true
                notifyDataSetChanged()
                setMapOverlay(LatLng(resultList[position].latitude,resultList[position].longitude),false)
                setMapCenPoint(LatLng(resultList[position].latitude,resultList[position].longitude))
            }
        }

    }

    // Looks up the row's name, address and checkbox views once per holder, so binding does not
    // search the view tree again.
    private inner class NearLocalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemNearLocalName = itemView.findViewById<TextView>(R.id.itemNearLocalName)
        val itemNearLocalCode = itemView.findViewById<TextView>(R.id.itemNearLocalCode)
        val itemNearLocalSel = itemView.findViewById<CheckBox>(R.id.itemNearLocalSel)
    }
}
