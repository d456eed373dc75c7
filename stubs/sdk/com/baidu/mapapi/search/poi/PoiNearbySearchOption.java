// Stand-in for the Baidu POI search SDK (com.baidu.mapapi.search), not served, native. This
// file: a search around a point.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

/**
 * A keyword search within a radius (metres) of a point, one page of results.
 */
public class PoiNearbySearchOption {

    public String mKeyword;
    public LatLng mLocation;
    public int mRadius = 1000;
    public int mPageNum = 0;
    public int mPageCapacity = 10;
    private PoiSortType mSortType = PoiSortType.comprehensive;

    public PoiNearbySearchOption radius(int radius) {
        mRadius = radius;
        return this;
    }

    public PoiNearbySearchOption pageCapacity(int pageCapacity) {
        mPageCapacity = pageCapacity;
        return this;
    }

    public PoiSortType getSortType() {
        return mSortType;
    }

    public void setSortType(PoiSortType sortType) {
        mSortType = sortType;
    }
}
