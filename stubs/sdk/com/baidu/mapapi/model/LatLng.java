// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not served and draws through
// native code. This file: a geographic point.
package com.baidu.mapapi.model;

/**
 * A point given by latitude and longitude in degrees.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "latitude: " + latitude + ", longitude: " + longitude;
    }
}
