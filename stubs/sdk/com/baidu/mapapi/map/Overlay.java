// Stand-in for the Baidu map SDK (com.baidu.mapapi), not served, draws through native code.
// This file: an overlay on the map.
package com.baidu.mapapi.map;

/**
 * Something drawn over the map, such as a marker.
 */
public abstract class Overlay {
}
