/*
 * Lets the user pick a place from a list of nearby points of interest and returns the choice to
 * the calling screen as an Intent result. onCreate builds the list, then initData asks for
 * location permission, gets the current position and city, and fills the shared resultList through
 * a POI search. onResume repeats the location step while city is still empty. Choosing a city
 * (request 37) replaces province and city and searches again with zero coordinates, while the map
 * and search screens (request 38) have their result passed straight back. NearLocalAdapter reads
 * resultList and shows a fixed "undetermined" row ahead of it.
 */
package com.solrorel.vshow.modules.party

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.channellibrary.model.PoiSearchResult
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.modules.user.EditInformationProvinceActivity
import com.solrorel.vshow.net.location.LocationManager
import com.solrorel.vshow.net.location.PoiSearchManager
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2

class SelectLocalActivity : AppBarActivity() {

    /**
     * Created in initView, which onCreate runs before initData, so the search callbacks that call
     * notifyDataSetChanged find it set.
     */
    private lateinit var adapter: NearLocalAdapter
    /**
     * Backing list read directly by NearLocalAdapter; every search callback clears and refills
     * this same instance rather than replacing it, so the adapter keeps seeing the current data.
     */
    private var resultList = ArrayList<PoiSearchResult>()
    /**
     * Starts empty and is overwritten by each successful location fix or city choice; it is copied
     * into the search screen's extras and into every result Intent.
     */
    private var province: String = ""
    /**
     * An empty city is what makes onResume try the location again, so it stays empty until a
     * location fix or city choice succeeds.
     */
    private var city: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_local)
        setTitle(getString(R.string.select_local_title))
        initView()
        initData()
        // Paired with removePressEffect in onDestroy on the same two views.
        PressEffectUtil.addPressEffect(
            findViewById(R.id.selLocalCity) as TextView,
            findViewById(R.id.mapButton) as ImageView
        )
    }

    override fun onResume() {
        super.onResume()
        // 处理从某个activity里返回，重新请求定位或者定位不成功重新定位
        if (city.isNullOrEmpty() && PermissionUtil.hasPermissions(
                *ActivityPermissionRequest.LOCATION
            )
        ) {
            // Runs only if no city is known and permission is already granted, for example after
            // coming back from another screen or after an earlier failed fix; unlike initData it
            // never prompts for permission, and its callback repeats initData's location branch.
            LocationManager.getLocation { success, latitude, longitude, _, _, province, city ->
                if (success) {
                    this.province = province
                    this.city = city
                    findViewById<TextView>(R.id.selLocalCity).text = city
                    // 获取位置后重新获取地址列表
                    PoiSearchManager.getPoiResult(
                        "约会",
                        city,
                        latitude,
                        longitude
                    ) { list ->
                        resultList.clear()
                        resultList.addAll(list)
                        adapter.notifyDataSetChanged()
                        // A non-empty result leaves the load status alone; an empty one sets
                        // STATUS_NO_MORE_DATA so the list shows its end state, leaving only the
                        // "undetermined" row.
                        if (resultList.isEmpty()) {
                            findViewById<RecyclerView2>(R.id.selLocalList).setLoadStatus(
                                LoadStatus.STATUS_NO_MORE_DATA, true
                            )
                        }
                    }
                } else {
                    // On failure province and city stay as they were, so if they are still empty
                    // the next onResume tries again.
                    findViewById<RecyclerView2>(R.id.selLocalList).setEmptyText(
                        getString(
                            R.string.location_no
                        )
                    )
                    findViewById<RecyclerView2>(R.id.selLocalList).setLoadStatus(
                        LoadStatus.STATUS_NO_MORE_DATA, true
                    )
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled screens and results without data are ignored, keeping the current city and
        // list.
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            // Request 38 comes from both the map button and the search screen; their Intent is
            // passed to this screen's caller as it is, so the caller gets whatever extras those
            // screens set.
            38 -> {
                this.setResult(RESULT_OK, data)
                finishAfterTransition()
            }

            37 -> {
                // The !! throws a NullPointerException if the city screen returns RESULT_OK
                // without a province or city extra.
                val province = data.getStringExtra("province")!!
                val city = data.getStringExtra("city")!!
                this.province = province
                this.city = city
                // A chosen city has no position of its own, so the search below sends 0.0, 0.0 as
                // coordinates together with the city name.
                findViewById<TextView>(R.id.selLocalCity).text = city
                // 选择城市后重新获取地址列表
                PoiSearchManager.getPoiResult(
                    "约会",
                    city,
                    0.0,
                    0.0
                ) { list ->
                    resultList.clear()
                    resultList.addAll(list)
                    adapter.notifyDataSetChanged()
                    if (resultList.isEmpty()) {
                        findViewById<RecyclerView2>(R.id.selLocalList).setLoadStatus(
                            LoadStatus.STATUS_NO_MORE_DATA, true
                        )
                    }
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The views are looked up again by id here, so both ids must still resolve in the content
        // view at this point.
        PressEffectUtil.removePressEffect(
            findViewById(R.id.selLocalCity) as TextView,
            findViewById(R.id.mapButton) as ImageView
        )
    }

    private fun initView() {
        // The map button is only looked up after setExtraButtonLayout, so the lookup works whether
        // mapButton comes from the main layout or from this inflated one.
        val extraButton =
            LayoutInflater.from(this@SelectLocalActivity)
                .inflate(R.layout.map_extra_button_layout, null, false)
        setExtraButtonLayout(extraButton)
        // Uses request code 38, the same one as the search screen, so onActivityResult handles
        // both the same way.
        findViewById<ImageView>(R.id.mapButton).onClick {
            startActivityForResult(
                Intent(
                    this@SelectLocalActivity,
                    SelectPointOnMapViewActivity::class.java
                ), 38
            )
        }

        // 设置列表
        findViewById<RecyclerView2>(R.id.selLocalList).setLayoutManager(
            LinearLayoutManager(
                this@SelectLocalActivity,
                LinearLayoutManager.VERTICAL, false
            )
        )
        // Pull-to-refresh and load-more are both off, so the list is filled only by the location
        // and city callbacks.
        findViewById<RecyclerView2>(R.id.selLocalList).setEnablePullToRefresh(false)
        findViewById<RecyclerView2>(R.id.selLocalList).setEnableLoadMore(false)
        // If the list ever reports STATUS_REFRESHING, initData runs again from the permission
        // request onward.
        findViewById<RecyclerView2>(R.id.selLocalList).setOnLoadStatusChangedListener { loadStatus ->
            when (loadStatus) {
                LoadStatus.STATUS_REFRESHING -> {
                    initData()
                }
                else -> {}
            }
        }
        // adapter
        adapter = NearLocalAdapter()
        // The adapter is attached before any data arrives, so at first it shows only the
        // "undetermined" row.
        findViewById<RecyclerView2>(R.id.selLocalList).adapter = adapter
        // 点击城市
        findViewById<TextView>(R.id.selLocalCity).onClick {
            // Request 37 is handled in onActivityResult, which reads the "province" and "city"
            // extras.
            startActivityForResult(
                Intent(
                    this@SelectLocalActivity,
                    EditInformationProvinceActivity::class.java
                ), 37
            )
        }
        // 点击搜索
        findViewById<TextView>(R.id.selLocalSearch).onClick {
            // Sends the current province and city, which are empty if no location or city is known
            // yet; "SelSearchTName" is the shared-element name for the transition to the search
            // screen.
            startActivityForResult(
                Intent(
                    this@SelectLocalActivity,
                    SearchLocalActivity::class.java
                )
                    .putExtra("province", province)
                    .putExtra("city", city), 38,
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this@SelectLocalActivity,
                    findViewById<TextView>(R.id.selLocalSearch),
                    "SelSearchTName"
                ).toBundle()
            )
        }
    }

    /**
     * Three outcomes: permission denied shows location_hint, a failed fix shows location_no, and a
     * successful fix runs the POI search; each empty case ends with STATUS_NO_MORE_DATA.
     */
    private fun initData() {
        PermissionUtil.requestPermissions(
            R.string.select_local_permission_denied_hint,
            ActivityPermissionRequest.LOCATION
        ) {
            // it is true when the location permission is granted.
            if (it) {
                // 获取位置信息
                LocationManager.getLocation { success, latitude, longitude, _, _, province, city ->
                    if (success) {
                        this.province = province
                        this.city = city
                        findViewById<TextView>(R.id.selLocalCity).text = city
                        // 获取位置后重新获取地址列表
                        PoiSearchManager.getPoiResult("约会", city, latitude, longitude) { list ->
                            resultList.clear()
                            resultList.addAll(list)
                            adapter.notifyDataSetChanged()
                            if (resultList.isEmpty()) {
                                findViewById<RecyclerView2>(R.id.selLocalList).setLoadStatus(
                                    LoadStatus.STATUS_NO_MORE_DATA, true
                                )
                            }
                        }
                    } else {
                        findViewById<RecyclerView2>(R.id.selLocalList).setEmptyText(
                            getString(
                                R.string.location_no
                            )
                        )
                        findViewById<RecyclerView2>(R.id.selLocalList).setLoadStatus(
                            LoadStatus.STATUS_NO_MORE_DATA, true
                        )
                    }
                }
            } else {
                // With permission denied the list shows the hint text as its empty message instead
                // of trying to locate.
                findViewById<RecyclerView2>(R.id.selLocalList).setEmptyText(getString(R.string.location_hint))
                findViewById<RecyclerView2>(R.id.selLocalList).setLoadStatus(
                    LoadStatus.STATUS_NO_MORE_DATA, true
                )
            }
        }
    }

    inner class NearLocalViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Holds the place name; the row's second text view holds the address.
         */
        val itemNearLocalName: TextView = itemView.findViewById(R.id.itemNearLocalName)
        val itemNearLocalCode: TextView = itemView.findViewById(R.id.itemNearLocalCode)
    }

    inner class NearLocalAdapter : RecyclerView.Adapter<NearLocalViewHolder>() {
        private val inflater = LayoutInflater.from(this@SelectLocalActivity)

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): NearLocalViewHolder {
            return NearLocalViewHolder(
                inflater.inflate(
                    R.layout.item_near_local,
                    parent,
                    false
                )
            )
        }

        // 首项为“待定”
        override fun getItemCount(): Int {
            // Example: 3 search results give 4 rows, and an empty list still gives 1 row.
            return resultList.size + 1
        }

        override fun onBindViewHolder(holder: NearLocalViewHolder, position: Int) {
            // Row 0 is the fixed "undetermined" choice; other rows map to resultList[position -
            // 1], so row 2 shows the second result.
            if (position == 0) {
                holder.itemNearLocalName.text = getString(R.string.select_local_undetermined)
                // Visibility is set in both branches because a reused holder may arrive with the
                // address hidden or shown.
                holder.itemNearLocalCode.visibility = View.GONE
            } else {
                holder.itemNearLocalName.text = resultList[position - 1].name
                holder.itemNearLocalCode.text = resultList[position - 1].address
                holder.itemNearLocalCode.visibility = View.VISIBLE
            }
            // The click handler reads resultList when clicked, using the position this row was
            // bound with.
            holder.itemView.onClick {
                if (position == 0) {
                    // The "undetermined" choice returns that text as both name and address, the
                    // current province and city, and 0.0 for both coordinates.
                    setResult(
                        RESULT_OK, Intent()
                            .putExtra("address", getString(R.string.select_local_undetermined))
                            .putExtra("name", getString(R.string.select_local_undetermined))
                            .putExtra("province", province)
                            .putExtra("city", city)
                            .putExtra("latitude", 0.0)
                            .putExtra("longitude", 0.0)
                    )
                } else {
                    setResult(
                        RESULT_OK, Intent()
                            .putExtra("address", resultList[position - 1].address)
                            .putExtra("name", resultList[position - 1].name)
                            .putExtra("province", province)
                            .putExtra("city", city)
                            .putExtra("latitude", resultList[position - 1].latitude)
                            .putExtra("longitude", resultList[position - 1].longitude)
                    )
                }
                // Closes after setting the result, so the caller receives it in its own
                // onActivityResult.
                finishAfterTransition()
            }
        }

    }
}
