// Stand-in for the Baidu location SDK (com.baidu.location), which is not served and works through
// native code and Baidu's location service. This file: one location fix or failure, as reported
// by the stand-in LocationClient.
package com.baidu.location;

/**
 * A location result: its type (a fix or the reason there is none), position in the coordinate
 * type that was asked for, accuracy radius in metres, heading, and the address when asked for.
 */
public class BDLocation {

    /** A fix from satellites. */
    public static final int TypeGpsLocation = 61;
    /** No basis for a fix could be found. */
    public static final int TypeCriteriaException = 62;
    /** A fix from the network. */
    public static final int TypeNetWorkLocation = 161;

    private int locType = TypeCriteriaException;
    private double latitude = 0.0;
    private double longitude = 0.0;
    private float radius = 0f;
    private float direction = 0f;
    private String coorType = "";
    private String province;
    private String city;

    public BDLocation() {}

    BDLocation(int locType, double latitude, double longitude, float radius, String coorType,
               String province, String city) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.coorType = coorType;
        this.province = province;
        this.city = city;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    /** Heading in degrees; 0 when none is known. */
    public float getDirection() {
        return direction;
    }

    public String getCoorType() {
        return coorType;
    }

    /** Null unless the address was asked for. */
    public String getProvince() {
        return province;
    }

    /** Null unless the address was asked for. */
    public String getCity() {
        return city;
    }
}
