// Stand-in for the Baidu map SDK (com.baidu.mapapi), not served, draws through native code.
// This file: an icon for the map.
package com.baidu.mapapi.map;

/**
 * An icon for a marker, given by a drawable resource of the app.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
