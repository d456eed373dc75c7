// Stand-in for the Baidu location SDK (com.baidu.location), not served, native. This file: the
// listener a LocationClient reports to.
package com.baidu.location;

/**
 * Receives the results of a LocationClient, on the main thread.
 */
public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
