// Stand-in for the Baidu map SDK (com.baidu.mapapi), not served, draws through native code.
// This file: the options of a marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * A marker to add: its icon, position, whether it can be dragged, and how it appears.
 */
public final class MarkerOptions extends OverlayOptions {

    /** How a marker appears when added. */
    public enum MarkerAnimateType {
        none,
        jump
    }

    private BitmapDescriptor icon;
    private LatLng position;
    private boolean draggable = false;
    private MarkerAnimateType animateType = MarkerAnimateType.none;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions animateType(MarkerAnimateType animateType) {
        this.animateType = animateType;
        return this;
    }

    @Override
    Overlay createOverlay() {
        if (position == null) {
            throw new IllegalArgumentException("marker position can not be null");
        }
        if (icon == null) {
            throw new IllegalArgumentException("marker icon can not be null");
        }
        return new Marker(position, icon, draggable, animateType);
    }
}
