// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not served and draws the map
// through native code. This file: the map view, a plain FrameLayout with a flat background that
// holds a BaiduMap (markers, my-location data, map status). No tiles are drawn. A tap on it is
// turned into a point, taking the view's centre as the status target and the status zoom as a
// Web Mercator zoom level, and is reported to the map's click listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

/**
 * A view showing a map.
 */
public class MapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap();
    private boolean scaleControlShown = true;
    private boolean zoomControlsShown = true;
    private boolean resumed = true;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE0));
        setClickable(true);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showScaleControl(boolean show) {
        scaleControlShown = show;
    }

    public void showZoomControls(boolean show) {
        zoomControlsShown = show;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        map.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            MapStatus status = map.getMapStatus();
            // metres per pixel at this zoom and latitude
            double metresPerPixel = 156543.03392 * Math.cos(Math.toRadians(status.target.latitude))
                    / Math.pow(2, status.zoom);
            double dx = (event.getX() - getWidth() / 2.0) * metresPerPixel;
            double dy = (getHeight() / 2.0 - event.getY()) * metresPerPixel;
            double latitude = status.target.latitude + Math.toDegrees(dy / 6378137.0);
            double longitude = status.target.longitude
                    + Math.toDegrees(dx / (6378137.0 * Math.cos(Math.toRadians(status.target.latitude))));
            map.click(new LatLng(latitude, longitude));
        }
        super.onTouchEvent(event);
        return true;
    }
}
