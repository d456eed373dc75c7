// Stand-in for the Baidu POI search SDK (com.baidu.mapapi.search), not served, native. This
// file: the listener of a PoiSearch.
package com.baidu.mapapi.search.poi;

/**
 * Receives the results of a PoiSearch on the main thread.
 */
public interface OnGetPoiSearchResultListener {

    void onGetPoiResult(PoiResult result);

    void onGetPoiDetailResult(PoiDetailResult result);

    void onGetPoiDetailResult(PoiDetailSearchResult result);

    void onGetPoiIndoorResult(PoiIndoorResult result);
}
