// Stand-in for the Baidu map SDK (com.baidu.mapapi), not served, draws through native code.
// This file: the options an overlay is made from.
package com.baidu.mapapi.map;

/**
 * Options of an overlay (a marker, ...), added to a map with BaiduMap.addOverlay.
 */
public abstract class OverlayOptions {

    abstract Overlay createOverlay();
}
