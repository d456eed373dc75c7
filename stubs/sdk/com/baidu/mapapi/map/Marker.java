// Stand-in for the Baidu map SDK (com.baidu.mapapi), not served, draws through native code.
// This file: a marker on the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * A marker: an icon at a point.
 */
public final class Marker extends Overlay {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private final boolean draggable;
    private final MarkerOptions.MarkerAnimateType animateType;

    Marker(LatLng position, BitmapDescriptor icon, boolean draggable, MarkerOptions.MarkerAnimateType animateType) {
        this.position = position;
        this.icon = icon;
        this.draggable = draggable;
        this.animateType = animateType;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
