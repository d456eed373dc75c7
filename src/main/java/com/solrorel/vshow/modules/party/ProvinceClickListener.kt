/*
 * Handles a province row click by selecting the row and then filling the right-hand city list. Row
 * 0 clears the city list and takes its own name as the pending area. Any other row first tries the
 * city JSON cached on the activity, and falls back to getCity when that cache is empty or cannot
 * be read.
 */
package com.solrorel.vshow.modules.party

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solrorel.vshow.R
import com.solrorel.vshow.model.City
import java.util.ArrayList
import org.json.JSONObject

internal class ProvinceClickListener(private val adapter: DateListActivity.ProvinceAdapter, private val position: Int) :
    Function1<View, Unit> {
    override fun invoke(it: View) {
        adapter.selPos = position
        adapter.notifyDataSetChanged()
        if (position == 0) {
            adapter.activity.tempArea = adapter.dataList[position].name
            adapter.activity.apply {
                val rightList: RecyclerView = findViewById(R.id.rightList)
                rightList.adapter = this.CityAdapter(arrayListOf())
            }
        } else {
            if (adapter.activity.cityJson.isNotEmpty()) {
                try {
                    val gson = Gson()
                    val cityList = object : TypeToken<ArrayList<City>>() {}.type

                    // Both !! assertions throw when "city_list" or the province's key is absent.
                    // For example, code 44 with no "44" array lands in the catch and calls getCity
                    // instead.
                    val cityJson = JSONObject(adapter.activity.cityJson).optJSONObject("city_list")!!
                    val data = cityJson.optJSONArray(
                        adapter.dataList[position].code.toString()
                    )!!

                    val cityData = gson.fromJson<ArrayList<City>>(data.toString(), cityList)

                    adapter.activity.apply {
                        val rightList: RecyclerView = findViewById(R.id.rightList)
                        rightList.adapter = this.CityAdapter(cityData)
                    }
                } catch (e: Exception) {
                    // Any parse error, including a malformed cached string, leads to a fresh city
                    // fetch for this province.
                    adapter.activity.getCity(false, adapter.dataList[position].code.toString())
                }
            } else {
                adapter.activity.getCity(false, adapter.dataList[position].code.toString())
            }
        }
    }
}
