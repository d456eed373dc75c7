// Stand-in for the Baidu POI search SDK (com.baidu.mapapi.search), not served, native. This
// file: a result type of a search the stand-in does not offer (details, indoor); it is never
// delivered.
package com.baidu.mapapi.search.poi;

public class PoiIndoorResult {

    private PoiIndoorResult() {}
}
