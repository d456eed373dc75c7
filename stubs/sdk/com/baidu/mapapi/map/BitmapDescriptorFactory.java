// Stand-in for the Baidu map SDK (com.baidu.mapapi), not served, draws through native code.
// This file: makes map icons.
package com.baidu.mapapi.map;

/**
 * Makes map icons.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {}

    /** The icon of a drawable resource of the app. */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
