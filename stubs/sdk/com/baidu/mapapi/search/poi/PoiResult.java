// Stand-in for the Baidu POI search SDK (com.baidu.mapapi.search), not served, native. This
// file: the answer to a search.
package com.baidu.mapapi.search.poi;

import java.util.List;

/**
 * One page of the places found.
 */
public class PoiResult {

    private final List<PoiInfo> allPoi;

    PoiResult(List<PoiInfo> allPoi) {
        this.allPoi = allPoi;
    }

    /** The places of this page, empty when none matched. */
    public List<PoiInfo> getAllPoi() {
        return allPoi;
    }
}
