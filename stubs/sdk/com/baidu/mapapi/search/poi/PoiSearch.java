// Stand-in for the Baidu POI search SDK (com.baidu.mapapi.search), which is not served and
// searches through native code and Baidu's service. Here the places come from the small list
// shipped with the stand-in (Places.java: Beijing and Shanghai, BD-09 coordinates). A place
// matches when each word of the keyword is in its name, address or categories; a nearby search
// keeps the matches within the radius (great-circle distance) and sorts them as asked; a city
// search keeps those of the city. The page asked for (page size = page capacity) is delivered on
// the main thread.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Searches places by keyword around a point or in a city.
 */
public class PoiSearch {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {}

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /** Starts a search around a point; false when the keyword or point is missing. */
    public boolean searchNearby(PoiNearbySearchOption option) {
        if (option == null || option.mKeyword == null || option.mLocation == null) {
            return false;
        }
        final LatLng center = option.mLocation;
        List<Places.Place> found = new ArrayList<>();
        for (Places.Place place : Places.ALL) {
            if (place.matches(option.mKeyword) && distance(center, place.location) <= option.mRadius) {
                found.add(place);
            }
        }
        if (option.getSortType() == PoiSortType.distance_from_near_to_far) {
            found.sort(Comparator.comparingDouble(place -> distance(center, place.location)));
        }
        deliver(found, option.mPageNum, option.mPageCapacity);
        return true;
    }

    /** Starts a search in a city; false when the keyword or city is missing. */
    public boolean searchInCity(PoiCitySearchOption option) {
        if (option == null || option.mKeyword == null || option.mCity == null || option.mCity.isEmpty()) {
            return false;
        }
        String city = option.mCity.toLowerCase(Locale.ROOT);
        List<Places.Place> found = new ArrayList<>();
        for (Places.Place place : Places.ALL) {
            String placeCity = place.city.toLowerCase(Locale.ROOT);
            if ((placeCity.contains(city) || city.contains(placeCity)) && place.matches(option.mKeyword)) {
                found.add(place);
            }
        }
        deliver(found, option.mPageNum, option.mPageCapacity);
        return true;
    }

    private void deliver(List<Places.Place> found, int pageNum, int pageCapacity) {
        List<PoiInfo> page = new ArrayList<>();
        int from = Math.max(pageNum, 0) * Math.max(pageCapacity, 1);
        for (int i = from; i < found.size() && page.size() < pageCapacity; i++) {
            Places.Place place = found.get(i);
            page.add(new PoiInfo(place.name, place.address, place.city, place.location));
        }
        final PoiResult result = new PoiResult(page);
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onGetPoiResult(result);
            }
        });
    }

    /** Great-circle distance in metres. */
    static double distance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
