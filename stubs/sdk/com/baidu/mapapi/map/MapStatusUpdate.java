// Stand-in for the Baidu map SDK (com.baidu.mapapi), not served, draws through native code.
// This file: a change of the map status.
package com.baidu.mapapi.map;

/**
 * A change to apply to the map status.
 */
public final class MapStatusUpdate {

    private final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }

    MapStatus apply(MapStatus current) {
        return status;
    }
}
