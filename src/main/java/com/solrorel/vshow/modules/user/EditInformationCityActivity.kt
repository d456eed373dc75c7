/*
 * Screen that lists the cities of one province, selected by an int code passed in the intent.
 * onCreate reads the code and builds the list. The first time the window gains focus, it asks the
 * server for city data. From the reply it parses the array stored under that code, sorts it by
 * char and hands it to the adapter. cityList is shared by the loader and the side letter bar,
 * which scrolls to a letter's first city. Tapping a row returns the passed-in province and the
 * tapped city name as a RESULT_OK result and finishes.
 */
package com.solrorel.vshow.modules.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.withDefaultDispatcher
import com.solrorel.vshow.model.City
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.widgets.AZNavigationBar
import com.solrorel.vshow.widgets.OnItemTouchListener
import com.solrorel.vshow.widgets.PopLoading

import kotlinx.android.synthetic.main.me_edit_information_location_activity.*

import org.json.JSONObject

class EditInformationCityActivity : AppBarActivity() {
    private lateinit var adapter: EditInfomationCityListAdapter
    /**
     * Makes the request run only on the first focus gain; later focus changes skip it.
     */
    private var needRefresh = true
    var province_code: String = ""
    private var cityList = ArrayList<City>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.me_edit_information_location_activity)

        // A missing extra yields "0". The text form is the key used to pick this province's array
        // from city_list.
        province_code = "" + intent.getIntExtra("province_code", 0).toString()

        initView()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (needRefresh && hasFocus) {
            initData()
            needRefresh = false
        }
    }

    private fun initView() {
        setTitle(getString(R.string.select_city))

        locationList.layoutManager = LinearLayoutManager(this)

        (locationList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        locationList.itemAnimator?.changeDuration = 0
        locationList.setHasFixedSize(true)

        adapter = EditInfomationCityListAdapter(this)
        locationList.adapter = adapter

        locationList.addOnItemTouchListener(object : OnItemTouchListener(locationList) {
            override fun onItemClick(vh: RecyclerView.ViewHolder?, position: Int) {
                val intent = Intent()
                val bundle = Bundle()
                // The province string is passed through unchanged from the starting intent and is
                // null if it was never supplied.
                bundle.putString("province", this@EditInformationCityActivity.intent.getStringExtra("province"))
                // position indexes the adapter's data, which is the same list instance as
                // cityList.
                bundle.putString("city", adapter.getItem(position).name)
                intent.putExtras(bundle)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

            override fun onLongItemClick(vh: RecyclerView.ViewHolder?, position: Int) {
            }
        })

        navigationBar.setOnNavigationListener { s: String ->
            launchWithMainDispatcher {
                // The lookup runs on the default dispatcher, and the scroll happens back on the
                // main dispatcher. Example: for bar letter "B" and chars A, A, B, C, index is 2.
                val index = withDefaultDispatcher {
                    cityList.indexOfFirst { it.char == s }
                }
                // indexOfFirst returns -1 when no city has that letter, so nothing scrolls.
                if (index >= 0) {
                    locationList.scrollToPosition(index)
                }
            }
        }
    }

    private fun initData() {
        // Asks the user/info endpoint for city_list data for the stored user country.
        post("user/info")
            .addParam("infos", Apis.getApiUserInfo("city_list"))
            .addParam("country", PreferencesManager.userCountry)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    val gson = Gson()
                    val type = object : TypeToken<ArrayList<City>>() {}.type
                    // The reply's value is a JSON object whose city_list object maps province code
                    // strings to arrays of cities.
                    val jsonObject = JSONObject(it.value)
                    val json = jsonObject.optJSONObject("city_list")
                    // The array is serialized back to text so Gson can parse it. The TypeToken
                    // keeps the ArrayList<City> element type that erasure would otherwise drop.
                    val cityList1 = gson.fromJson<ArrayList<City>>(json!!.optJSONArray(province_code).toString(), type)
                    cityList.clear()
                    // Sorting by char makes letters contiguous, which the adapter's
                    // neighbour-based headers and the bar's indexOfFirst search both rely on.
                    cityList.addAll(cityList1.sortedBy { city -> city.char })
                    // The same cityList instance is passed, so the adapter and the letter bar read
                    // one shared list.
                    adapter.setData(cityList)
                }
                // Runs on success and failure alike. On an error code the list keeps its previous
                // contents.
                PopLoading.dismiss(this)
            }
    }

}
