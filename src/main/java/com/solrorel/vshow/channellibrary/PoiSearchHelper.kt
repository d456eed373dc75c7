/*
 * Runs keyword place searches through the Baidu map SDK and passes simplified results to Kotlin
 * callbacks. getPoiResult adds each callback to a shared set and starts a search only when none is
 * pending. The listener set up in init turns the returned places into PoiSearchResult objects,
 * gives the same list to every waiting callback, then empties the set. A caller who asks while a
 * search is pending therefore gets that earlier search's results, whatever keyword it passed.
 */
package com.solrorel.vshow.channellibrary

import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener
import com.baidu.mapapi.search.poi.PoiCitySearchOption
import com.baidu.mapapi.search.poi.PoiDetailResult
import com.baidu.mapapi.search.poi.PoiDetailSearchResult
import com.baidu.mapapi.search.poi.PoiIndoorResult
import com.baidu.mapapi.search.poi.PoiNearbySearchOption
import com.baidu.mapapi.search.poi.PoiResult
import com.baidu.mapapi.search.poi.PoiSearch
import com.baidu.mapapi.search.poi.PoiSortType
import com.solrorel.vshow.channellibrary.model.PoiSearchResult

class PoiSearchHelper {

    private var poiSearch: PoiSearch
    /**
     * True while a search request is pending; cleared when the listener gets a result or when no
     * search can be started.
     */
    private var starting = false
    /**
     * Callbacks waiting for the pending search; being a set, the same lambda instance added twice
     * is queued once.
     */
    private val callbacks = HashSet<(List<PoiSearchResult>) -> Unit>()

    init {
        poiSearch = PoiSearch.newInstance()
        poiSearch.setOnGetPoiSearchResultListener(object : OnGetPoiSearchResultListener {
            override fun onGetPoiResult(result: PoiResult?) {
                // Reset before the callbacks run, so the next getPoiResult call starts a new
                // search.
                starting = false
                if (result != null && !result.allPoi.isNullOrEmpty()) {
                    val list = ArrayList<PoiSearchResult>()
                    for (poi in result.allPoi) {
                        val name = poi.name
                        val address = poi.address
                        val latitude = poi.location.latitude
                        val longitude = poi.location.longitude
                        list.add(PoiSearchResult(name, address, latitude, longitude))
                    }
                    for (callback in callbacks) {
                        callback(list)
                    }
                    callbacks.clear()
                } else {
                    // Null result or no places: waiting callers get an empty list, never null.
                    val resultList = ArrayList<PoiSearchResult>()
                    for (callback in callbacks) {
                        callback(resultList)
                    }
                    callbacks.clear()
                }
            }

            // Detail and indoor results are ignored; only keyword results reach the callbacks.
            override fun onGetPoiDetailResult(result: PoiDetailResult?) {

            }

            override fun onGetPoiDetailResult(result: PoiDetailSearchResult?) {

            }

            override fun onGetPoiIndoorResult(result: PoiIndoorResult?) {

            }

        })
    }

    /**
     * 关键字搜索
     * @param keyword 关键字
     * @param city 城市
     */
    fun getPoiResult(keyword: String, city: String?, latitude: Double, longitude: Double, callback: (List<PoiSearchResult>) -> Unit): Boolean {
        synchronized(this) {
            callbacks.add(callback)
            if (!starting) {
                starting = true
                // Both coordinates positive selects a nearby search, e.g. (39.9, 116.4) searches
                // 1000 m around that point for up to 20 places, nearest first; zero or negative on
                // either side falls back to the city search.
                if (latitude > 0 && longitude > 0) {
                    val option = PoiNearbySearchOption()
                    option.mKeyword = keyword
                    option.mLocation = LatLng(latitude, longitude)
                    option.radius(1000)
                    option.pageCapacity(20)
                    option.sortType = PoiSortType.distance_from_near_to_far
                    // Returns whether the SDK accepted the request; results arrive later through
                    // the listener.
                    return poiSearch.searchNearby(option)
                } else if (!city.isNullOrEmpty()) {
                    val option = PoiCitySearchOption()
                    option.mCity = city
                    option.mKeyword = keyword
                    option.mPageCapacity = 20
                    return poiSearch.searchInCity(option)
                } else {
                    // Neither location nor city: the callback gets an empty list at once and is
                    // removed so the listener won't call it again.
                    starting = false
                    callback(ArrayList())
                    callbacks.remove(callback)
                    return false
                }
            } else {
                // A search is already pending; this callback waits for its results.
                return true
            }
        }
    }
}
