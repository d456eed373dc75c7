// Stand-in for the Baidu POI search SDK (com.baidu.mapapi.search), which is not served and
// searches through native code and Baidu's service. This file: the order of nearby results.
package com.baidu.mapapi.search.poi;

/**
 * Order of nearby results: as listed, or nearest first.
 */
public enum PoiSortType {
    comprehensive,
    distance_from_near_to_far
}
