// Stand-in for the Baidu map SDK (com.baidu.mapapi), not served, draws through native code.
// This file: makes map status updates.
package com.baidu.mapapi.map;

/**
 * Makes map status updates.
 */
public final class MapStatusUpdateFactory {

    private MapStatusUpdateFactory() {}

    /** An update that moves the map to the given status. */
    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
