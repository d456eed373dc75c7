// Stand-in for the Baidu POI search SDK (com.baidu.mapapi.search), not served, native. This
// file: a search within a city.
package com.baidu.mapapi.search.poi;

/**
 * A keyword search within a city, one page of results.
 */
public class PoiCitySearchOption {

    public String mCity;
    public String mKeyword;
    public int mPageNum = 0;
    public int mPageCapacity = 10;
}
