/*
 * Lets the user pick a place by searching points of interest within a city and returning the
 * chosen one to the caller. Province, city and coordinates come from the launching intent.
 * searchByCity first asks for location permission. If no city is known, it gets a location fix
 * that fills in province and city, then searches by keyword. resultList is shared by the search
 * callbacks, which replace its contents, and the adapter, which reads it by position. Tapping a
 * row sends name, address, province, city and coordinates back with RESULT_OK and finishes.
 */
package com.solrorel.vshow.modules.party

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.channellibrary.model.PoiSearchResult
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.modules.user.EditInformationProvinceActivity
import com.solrorel.vshow.net.location.LocationManager
import com.solrorel.vshow.net.location.PoiSearchManager
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.ClearEditText
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2

/** 地区搜索页面 */
class SearchLocalActivity : RootActivity() {

    /**
     * Cleared and refilled by each search callback, followed by notifyDataSetChanged; the adapter
     * reads it by index.
     */
    private var resultList = arrayListOf<PoiSearchResult>()

    /**
     * An empty string means unknown; an empty city makes searchByCity get a location fix first.
     */
    private var province = ""
    /**
     * Sent back unchanged in the result intent along with the chosen item.
     */
    private var city = ""
    private lateinit var adapter: NearLocalAdapter

    /**
     * Stays 0.0 when the intent has no coordinate extras, and is passed to the search only when a
     * city is already known.
     */
    private var latitude = 0.0
    private var longitude = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_local)
        // Missing extras become empty strings, so the later isEmpty check covers both absent and
        // empty values.
        province = intent.getStringExtra("province") ?: ""
        city = intent.getStringExtra("city") ?: ""
        latitude = intent.getDoubleExtra("latitude", 0.0)
        longitude = intent.getDoubleExtra("longitude", 0.0)
        setTitle(getString(R.string.select_local_title))

        // Must run before searchByCity, because the search callbacks use the lateinit adapter that
        // initView assigns.
        initView()
        searchByCity() // 根据城市搜索

        // Applied to the same two views that onDestroy passes to removePressEffect.
        PressEffectUtil.addPressEffect(
            findViewById<TextView>(R.id.searchLocalCity),
            findViewById<TextView>(R.id.searchLocalSearch)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, or results without data, are ignored.
        if (resultCode == RESULT_OK && data != null) {
            when (requestCode) {
                // Matches the request code used when the city label opens the province picker.
                40 -> {
                    // The picker must return both extras; if either is null, !! throws
                    // NullPointerException.
                    val province = data.getStringExtra("province")!!
                    val city = data.getStringExtra("city")!!
                    this.province = province
                    this.city = city
                    // Zeroed so the search for the newly picked city does not reuse the previous
                    // coordinates.
                    latitude = 0.0
                    longitude = 0.0
                    findViewById<TextView>(R.id.searchLocalCity).text = city
                    searchByCity()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(
            findViewById<TextView>(R.id.searchLocalCity),
            findViewById<TextView>(R.id.searchLocalSearch)
        )
    }
    /** 初始化视图 */
    private fun initView() {
        // Pushes the top line down by the status bar height; the cast requires its parent to be a
        // ConstraintLayout.
        val topLayoutParams = findViewById<View>(R.id.topLine).layoutParams as ConstraintLayout.LayoutParams
        topLayoutParams.topMargin = ScreenUtil.statusBarHeight

        findViewById<RecyclerView2>(R.id.searchLocalList).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // Both pull-to-refresh and load-more are disabled, so a search shows a single batch of
        // results.
        findViewById<RecyclerView2>(R.id.searchLocalList).setEnablePullToRefresh(false)
        findViewById<RecyclerView2>(R.id.searchLocalList).setEnableLoadMore(false)
        // Only STATUS_REFRESHING starts a new search; every other status is ignored.
        findViewById<RecyclerView2>(R.id.searchLocalList).setOnLoadStatusChangedListener { status ->
            if (status == LoadStatus.STATUS_REFRESHING) searchByCity() // 根据城市搜索
        }
        adapter = NearLocalAdapter()
        findViewById<RecyclerView2>(R.id.searchLocalList).adapter = adapter
        findViewById<TextView>(R.id.searchLocalCity).text = city
        // Starts the province picker; its result is handled in onActivityResult under code 40.
        findViewById<TextView>(R.id.searchLocalCity).onClick {
            startActivityForResult(Intent(this, EditInformationProvinceActivity::class.java), 40)
        }
        // Finishes without calling setResult, so the caller receives RESULT_CANCELED and no data.
        findViewById<TextView>(R.id.searchLocalSearch).onClick {
            finishAfterTransition()
        }
        // Only the IME search action starts a search and consumes the event; other actions return
        // false and pass through.
        findViewById<ClearEditText>(R.id.searchLocalEdit).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchByCity() // 根据城市搜索
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    /** 根据城市搜索 */
    private fun searchByCity() {
        // Everything runs inside the permission callback, so a denial does nothing and shows no
        // loading. The keyboard is hidden right after this request, whatever its outcome.
        PermissionUtil.requestPermissions(R.string.select_local_permission_denied_hint, ActivityPermissionRequest.LOCATION) {
            if (it) {
                // Every branch below dismisses this loading dialog when its callback finishes.
                PopLoading.show(this)
                // An empty keyword is passed on as it is.
                val keyword = findViewById<ClearEditText>(R.id.searchLocalEdit).text.toString().trim()
                if (city.isEmpty()) {
                    // The fix's own latitude and longitude feed the search; the activity's
                    // coordinate fields are not updated.
                    LocationManager.getLocation { isSuccess, latitude, longitude, _, _, province, city ->
                        if (isSuccess) {
                            this.province = province
                            this.city = city
                            findViewById<TextView>(R.id.searchLocalCity).text = city
                            PoiSearchManager.getPoiResult(keyword, city, latitude, longitude) {
                                resultList.clear()
                                resultList.addAll(it)
                                adapter.notifyDataSetChanged()
                                PopLoading.dismiss(this)
                                // An empty result puts the list into the no-more-data state.
                                if (resultList.isEmpty()) findViewById<RecyclerView2>(R.id.searchLocalList).setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA, true)
                            }
                        } else {
                            // On failure, resultList keeps its previous contents, and the list
                            // shows the location_no text as its empty text.
                            PopLoading.dismiss(this)
                            findViewById<RecyclerView2>(R.id.searchLocalList).setEmptyText(getString(R.string.location_no))
                            findViewById<RecyclerView2>(R.id.searchLocalList).setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA, true)
                        }
                    }
                } else {
                    // A known city is searched directly with the stored coordinates, which may
                    // still be 0.0.
                    PoiSearchManager.getPoiResult(keyword, city, latitude, longitude) {
                        resultList.clear()
                        resultList.addAll(it)
                        adapter.notifyDataSetChanged()
                        PopLoading.dismiss(this)
                        if (resultList.isEmpty()) findViewById<RecyclerView2>(R.id.searchLocalList).setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA, true)
                    }
                }
            }
        }
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).
            hideSoftInputFromWindow(findViewById<ClearEditText>(R.id.searchLocalEdit).windowToken, 0)
    }

    /**
     * Holds the row's two text views; the second one shows the address.
     */
    private inner class NearLocalViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemNearLocalName: TextView = view.findViewById(R.id.itemNearLocalName)
        val itemNearLocalCode: TextView = view.findViewById(R.id.itemNearLocalCode)
    }

    private inner class NearLocalAdapter : RecyclerView.Adapter<NearLocalViewHolder>() {

        /**
         * Created from the activity context, so the inflated rows use the activity's theme.
         */
        private val inflater = LayoutInflater.from(this@SearchLocalActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NearLocalViewHolder {
            return NearLocalViewHolder(inflater.inflate(R.layout.item_near_local, parent, false))
        }

        override fun getItemCount(): Int {
            return resultList.size
        }

        /**
         * Name and address are set on every bind, and the address view is made visible each time.
         */
        override fun onBindViewHolder(holder: NearLocalViewHolder, position: Int) {
            holder.itemNearLocalName.text = resultList[position].name
            holder.itemNearLocalCode.text = resultList[position].address
            holder.itemNearLocalCode.visibility = View.VISIBLE
            // The listener captures the position at bind time and returns that item with the
            // activity's current province and city.
            holder.itemView.onClick {
                setResult(RESULT_OK, Intent().
                    putExtra("address", resultList[position].address).
                    putExtra("name", resultList[position].name).
                    putExtra("province", province).
                    putExtra("city", city).
                    putExtra("latitude", resultList[position].latitude).
                    putExtra("longitude", resultList[position].longitude))
                // Runs after setResult so the caller receives the chosen place.
                finishAfterTransition()
            }
        }
    }
}
