// Stand-in for the Baidu location SDK (com.baidu.location), which is not served and locates
// through native code and Baidu's service. There is no location device here: the position comes
// from the JVM system property "standin.location" = "lat,lng[,city[,province]]", e.g.
// "39.9375,116.4605,北京市,北京市", read afresh for each fix and taken as given in the coordinate
// type asked for (no datum shift). It is reported as a satellite fix (radius 10 m) when the
// option opens GPS, else as a network fix (radius 50 m); city and province only when the address
// is asked for. Without the property (or with an unreadable one) each request reports a result of
// type BDLocation.TypeCriteriaException, as a client with no basis for a fix does.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Locates once on each start (and restart) and reports the result to the registered listeners on
 * the main thread.
 */
public class LocationClient {

    /** The name of the system property that gives the position. */
    private static final String LOCATION_PROPERTY = "standin.location";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started = false;
    private final Runnable report = this::report;

    public LocationClient(Context context) {}

    public LocationClientOption getLocOption() {
        return option;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /** Starts the client; one result follows. Does nothing when already started. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        mainHandler.post(report);
    }

    /** Stops the client; a result not yet delivered is dropped. */
    public void stop() {
        started = false;
        mainHandler.removeCallbacks(report);
    }

    /** Stops and starts again, which gives a new result. */
    public void restart() {
        stop();
        start();
    }

    private void report() {
        if (!started) {
            return;
        }
        BDLocation location = locate(option);
        List<BDAbstractLocationListener> targets;
        synchronized (listeners) {
            targets = new ArrayList<>(listeners);
        }
        for (BDAbstractLocationListener listener : targets) {
            listener.onReceiveLocation(location);
        }
    }

    private static BDLocation locate(LocationClientOption option) {
        String setting = System.getProperty(LOCATION_PROPERTY, "").trim();
        String[] parts = setting.split("\\s*,\\s*");
        if (parts.length < 2) {
            return new BDLocation();
        }
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(parts[0]);
            longitude = Double.parseDouble(parts[1]);
        } catch (NumberFormatException e) {
            return new BDLocation();
        }
        String city = null;
        String province = null;
        if (option.isNeedAddress()) {
            city = parts.length > 2 ? parts[2] : "";
            province = parts.length > 3 ? parts[3] : "";
        }
        boolean gps = option.openGps;
        return new BDLocation(gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation,
                latitude, longitude, gps ? 10f : 50f, option.coorType, province, city);
    }
}
