// Stand-in for the AMap 3D map SDK (cannot be had here): a marker kept on the map until destroyed.
package com.amap.api.maps.model;

import java.util.List;

public class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void destroy() {
        owner.remove(this);
    }
}
