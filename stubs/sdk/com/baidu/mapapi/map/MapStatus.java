// Stand-in for the Baidu map SDK (com.baidu.mapapi), not served, draws through native code.
// This file: where the map looks.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * The map camera: its centre point and zoom level.
 */
public final class MapStatus {

    public final LatLng target;
    public final float zoom;

    MapStatus(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        // Tian'anmen, Beijing, at city zoom: where a new map looks
        private LatLng target = new LatLng(39.915119, 116.403963);
        private float zoom = 12f;

        public Builder() {}

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom);
        }
    }
}
