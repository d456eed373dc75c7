// Stand-in for the Baidu map SDK (com.baidu.mapapi), not served, draws through native code.
// This file: a point of interest shown on the map. The stand-in draws none, so none is tapped.
package com.baidu.mapapi.map;

/**
 * A point of interest on the map.
 */
public final class MapPoi {

    private MapPoi() {}
}
