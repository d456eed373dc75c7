// Stand-in for the Baidu location SDK (com.baidu.location), not served, native. This file: the
// options of a LocationClient.
package com.baidu.location;

/**
 * What a LocationClient is asked for: satellites on or off, the coordinate type of the results
 * ("gcj02" unless set, "bd09ll", "wgs84", ...), and whether the address comes with them.
 */
public class LocationClientOption {

    public boolean openGps = false;
    public String coorType = "gcj02";
    private boolean isNeedAddress = false;

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    boolean isNeedAddress() {
        return isNeedAddress;
    }
}
