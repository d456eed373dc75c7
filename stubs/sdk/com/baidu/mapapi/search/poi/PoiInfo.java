// Stand-in for the Baidu POI search SDK (com.baidu.mapapi.search), not served, native. This
// file: one place found.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

/**
 * A place: name, address, city and position.
 */
public class PoiInfo {

    public String name;
    public String address;
    public String city;
    public LatLng location;

    PoiInfo(String name, String address, String city, LatLng location) {
        this.name = name;
        this.address = address;
        this.city = city;
        this.location = location;
    }
}
