/*
 * Shows one place as a marker on an embedded Baidu map and offers driving directions to it through
 * installed map apps. onCreate reads the name, the address and WGS-84 latitude/longitude strings
 * from the launching intent. It converts the point to BD-09 once and keeps it in
 * latitude/longitude. initView then creates the MapView, places the marker and centres the map on
 * it. The lifecycle callbacks all forward to bdMapView, so initView must run in onCreate before
 * onResume reaches them. getLineMap reuses the stored BD-09 point, and converts it to GCJ-02 for
 * the Gaode and Tencent apps.
 */
package com.solrorel.vshow.modules.party

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ZoomControls
import androidx.constraintlayout.widget.ConstraintLayout
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.share.ShareHelper
import com.solrorel.vshow.util.LngLonUtil
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.BSheetDialog

class MarkOnMapViewActivity : RootActivity() {

    /**
     * These package names are checked with ShareHelper.isInstallApp twice: once to decide which
     * sheet items appear, and again just before launching.
     */
    val PACKAGE_MOBILE_BDMAP: String =  "com.baidu.BaiduMap"
    val PACKAGE_MOBILE_GDMAP: String = "com.autonavi.minimap"
    val PACKAGE_MOBILE_TXMAP: String = "com.tencent.map"
    var bdMapView: MapView?= null
    private var latitude = 0.0
    private var longitude = 0.0
    /**
     * Constructed with this during field initialisation, before onCreate runs; it is started only
     * after permission is granted and is stopped in onDestroy.
     */
    val locationClient = LocationClient(this)
    private var address: String = ""
    private var name: String = ""
    private val bitmap: BitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.zb_icon)
    /**
     * The one options object is reused for every overlay; setMapOverlay changes only its position,
     * so the icon, draggability and jump animation are set here once.
     */
    private val options: MarkerOptions = MarkerOptions()
            .icon(bitmap)
            .draggable(true)
            .animateType(MarkerOptions.MarkerAnimateType.jump)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mark_point)
        address = intent.getStringExtra("address") ?: ""
        name = intent.getStringExtra("name") ?: ""
        val doubleLat = "${ intent.getStringExtra("latitude")?:"0.0"}".toDouble()
        val doubleLon = "${ intent.getStringExtra("longitude")?:"0.0"}".toDouble()
        // The result holds latitude at index 0 and longitude at index 1; every later use of
        // latitude/longitude is in BD-09.
        val latLng = LngLonUtil.gps84_To_bd09(doubleLat, doubleLon)
        latitude = latLng[0]
        longitude = latLng[1]
        initView()
        // The same two views get their press effect removed in onDestroy.
        PressEffectUtil.addPressEffect(findViewById<ImageView>(R.id.backView), findViewById<ImageView>(R.id.markLine))
    }


    override fun onPause() {
        super.onPause()
        bdMapView!!.onPause()
    }

    override fun onResume() {
        super.onResume()
        bdMapView!!.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        locationClient.stop()
        // The own-location layer is switched off before the view is destroyed; bdMapView is then
        // nulled, so late location callbacks hit the null check in the listener and return.
        bdMapView!!.map.isMyLocationEnabled = false
        bdMapView!!.onDestroy()
        bdMapView = null
        PressEffectUtil.removePressEffect(findViewById<ImageView>(R.id.backView), findViewById<ImageView>(R.id.markLine))
    }


    private fun initView() {
        // Pushes the top bar below the status bar; the cast expects the view's parent to be a
        // ConstraintLayout.
        findViewById<View>(R.id.topLine).layoutParams.apply {
            (this as ConstraintLayout.LayoutParams).topMargin = ScreenUtil.statusBarHeight
        }
        bdMapView = MapView(this)
        val layoutParams = FrameLayout.LayoutParams(ScreenUtil.screenWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<FrameLayout>(R.id.mapView).addView(bdMapView, layoutParams)
        bdMapView!!.map.isMyLocationEnabled = true
        // Hide the map's built-in logo / zoom child view
        bdMapView!!.getChildAt(1)?.apply {
            if (this is ImageView || this is ZoomControls) {
                this.visibility = View.INVISIBLE
            }
        }
        bdMapView!!.showScaleControl(false)
        bdMapView!!.showZoomControls(false)
        // The callback receives whether permission was granted; if not, no location tracking
        // starts, but the marker and centring below still happen.
        PermissionUtil.requestPermissions(R.string.select_local_permission_denied_hint, ActivityPermissionRequest.LOCATION) {
            if (it) {
                val option = LocationClientOption()
                option.openGps = true
                // Fixes arrive in bd09ll, the same system as the marker, so the listener passes
                // them to the map without conversion.
                option.coorType = "bd09ll"
                option.setIsNeedAddress(true)
                locationClient.locOption = option
                locationClient.registerLocationListener(object : BDAbstractLocationListener() {
                    override fun onReceiveLocation(location: BDLocation?) {
                        if (location == null || bdMapView == null) {
                            return
                        }
                        val locationData = MyLocationData.Builder()
                                .accuracy(location.radius)
                                .direction(location.direction)
                                .latitude(location.latitude)
                                .longitude(location.longitude)
                                .build()
                        bdMapView!!.map.setMyLocationData(locationData)
                    }
                })
                locationClient.start()
            }
        }
        findViewById<ImageView>(R.id.backView).onClick {
            finishAfterTransition()
        }
        findViewById<ImageView>(R.id.markLine).onClick {
            getLineMap()
        }
        findViewById<TextView>(R.id.markName).text = name
        findViewById<TextView>(R.id.markAddress).text = address

        // Both calls use the converted BD-09 point; the marker is placed first, then the camera
        // animates to it.
        setMapOverlay(LatLng(latitude, longitude))
        setMapCenPoint(LatLng(latitude, longitude))
    }


    private fun setMapCenPoint(latLng: LatLng) {
        val builder = MapStatus.Builder()
        // The zoom level is fixed at 18, whatever the current map state.
        builder.target(latLng).zoom(18.0f)
        bdMapView!!.map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
    }




    private fun setMapOverlay(latLng: LatLng) {
        options.position(latLng)
        // clear removes every overlay on the map, so at most this one marker remains after each
        // call.
        bdMapView!!.map.clear()
        bdMapView!!.map.addOverlay(options)
    }

    private fun getLineMap() {
        // Items numbered 1 (Gaode) and 2 (Tencent) are added only when those apps are installed;
        // item 0 (Baidu) is always added, last.
        val builder = BSheetDialog.Builder(this)
                .apply {
                    if (ShareHelper.isInstallApp(this@MarkOnMapViewActivity, PACKAGE_MOBILE_GDMAP)) {
                        addItem(1, R.string.gaode_map)
                    }
                    if (ShareHelper.isInstallApp(this@MarkOnMapViewActivity, PACKAGE_MOBILE_TXMAP)) {
                        addItem(2, R.string.tengxun_map)
                    }
                    addItem(0, R.string.baidu_map)
                }
        builder.setOnItemClickListener(object: BSheetDialog.OnItemClickListener{
            override fun onItemClick(position: Int) {
                // Each branch re-checks that the app is installed before launching and shows an
                // install-hint toast otherwise; for Baidu this is the only check, since its item
                // is always listed.
                when(position) {
                    0 -> {
                        //百度
                        if (ShareHelper.isInstallApp(this@MarkOnMapViewActivity, PACKAGE_MOBILE_BDMAP)) {
                            val intent = Intent()
                            // Baidu takes the stored BD-09 coordinates directly; the name is
                            // URI-encoded so spaces or & cannot break the query.
                            intent.data = Uri.parse("baidumap://map/direction?destination=latlng:" + latitude + "," + longitude + "|name:" + Uri.encode(name) + "&mode=driving")
                            startActivity(intent)
                        } else {
                            ToastUtils.showToast(R.string.install_baidu_map)
                        }
                    }
                    1 -> {
                        //高德
                        if (ShareHelper.isInstallApp(this@MarkOnMapViewActivity, PACKAGE_MOBILE_GDMAP)) {
                            val intent = Intent()
                            // Restricts the VIEW intent to the Gaode app, so no other handler of
                            // the scheme is chosen.
                            intent.setPackage(PACKAGE_MOBILE_GDMAP) //包名

                            intent.action = "android.intent.action.VIEW"
                            intent.addCategory("android.intent.category.DEFAULT")
                            // Gaode expects GCJ-02, so the BD-09 point is converted back; dlat and
                            // dlon take index 0 and index 1.
                            val latLng = LngLonUtil.bd09_To_Gcj02(latitude, longitude)
                            intent.data = Uri.parse("androidamap://route?sourceApplication=VShow&dlat="
                                    + latLng[0] + "&dlon=" + latLng[1] + "&dname=" + Uri.encode(name) + "&dev=0&t=0")
                            //sourceApplication路线规划显示名称
                            startActivity(intent)
                        } else {
                            ToastUtils.showToast(R.string.install_gaode_map)
                        }
                    }
                    2 -> {
                        //腾讯
                        if (ShareHelper.isInstallApp(this@MarkOnMapViewActivity, PACKAGE_MOBILE_TXMAP)) {
                            val intent = Intent()
                            val latLng = LngLonUtil.bd09_To_Gcj02(latitude, longitude)
                            // The Tencent route also uses GCJ-02, with tocoord written as
                            // latitude,longitude and type=drive for a driving route.
                            intent.data = Uri.parse("qqmap://map/routeplan?type=drive&to=" +
                                    "${Uri.encode(name)}&tocoord=${latLng[0]},${latLng[1]}&policy=1&referer=myapp")
                            startActivity(intent)

                        } else {
                            ToastUtils.showToast(R.string.install_tengxun_map)
                        }
                    }

                }
            }

        }).build().show()
    }

}
